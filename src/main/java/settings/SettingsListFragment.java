package settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ItemLoader;
import app.device.config.DeviceListFragment;
import app.ui.device.BaseDeviceFragment;
import app.ui.device.DeviceSettingsFragment;
import app.ui.device.TransferCodeFragment;
import app.ui.device.UpdateRfFragment;
import app.util2.ItemAdapter;
import app.util2.ListItem;

import com.teldevio.android.app.MyApp;
import com.wundasmart.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of the Settings page: one row per settings page of the system (its item loaders), then
 * the system's devices, device update and transfer code. A row opens its page in place of the list.
 */
public class SettingsListFragment extends BaseDeviceFragment {

    /**
     * An inner class holding a row's label and the action its click runs.
     */
    public class SettingsItem extends ListItem {
        public String label;
        ItemClickListener listener;

        public SettingsItem(String label, ItemClickListener listener) {
            this.label=label;
            this.listener=listener;
        }
    }



    /**
     * Every row is a group view; the clicked item runs its own listener.
     */
    public class SettingsAdapter extends ItemAdapter {
        public SettingsAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder createGroupViewHolder(View viewRoot) {
            return new SettingsViewHolder(viewRoot);
        }

        @Override
        public void bindGroupViewHolder(ListItem item, RecyclerView.ViewHolder holder) {
            final SettingsViewHolder typedHolder = (SettingsViewHolder) holder;
            SettingsItem settingsItem=(SettingsItem) item;
            typedHolder.titleView.setText(settingsItem.label);
        }

        @Override
        public void onGroupClicked(ListItem item) {
            SettingsItem settingsItem=(SettingsItem) item;
            // Every item built in rebuildItems has a listener, so this never sees a null one.
            settingsItem.listener.onClick(settingsItem);
        }

        public class SettingsViewHolder extends BaseViewHolder {
            TextView titleView;
            ImageView arrowView;

            public SettingsViewHolder(View viewRoot) {
                super(viewRoot);
                // The row layout goes into the contentContainer supplied by BaseViewHolder.
                View v= LayoutInflater.from(SettingsListFragment.this.getContext()).inflate(R.layout.wunda_settings_item, contentContainer, false);
                contentContainer.addView(v);
                titleView=v.findViewById(R.id.txt_text);
                arrowView=v.findViewById(R.id.img_arrow);
                // Every row shows the same arrow.
                arrowView.setImageResource(R.drawable.ic_chevron_right_white_36dp);
            }
        }
    }

    public interface ItemClickListener {
        void onClick(SettingsItem item);
    }


    private RecyclerView recyclerView;
    private SettingsAdapter adapter;



    /**
     * The settings pages come first, in the order of the system's item loaders; the row's index
     * is the ARG_PARAM_ID DeviceSettingsFragment reads back.
     */
    private void rebuildItems() {
        // Cleared first, so rebuilding does not duplicate rows.
        adapter.clearItems();

        List<ItemLoader> pages = MyApp.getApiConfig().getItemLoaders();
        List<ListItem> items = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            // A copy is needed because the lambda can only capture an effectively final value,
            // which i is not.
            final int paramId = i;
            items.add(new SettingsItem(pages.get(i).getTitle(), item -> openSettingsPage(paramId)));
        }
        // The settings pages form a group without a header.
        adapter.addPlainGroup(items);

        items = new ArrayList<>();
        items.add(new SettingsItem(getString(R.string.devmenu_devices), item -> showFragment(new DeviceListFragment())));
        items.add(new SettingsItem(getString(R.string.devmenu_device_update), item -> showFragment(new UpdateRfFragment())));
        items.add(new SettingsItem(getString(R.string.transfer_code), item -> showFragment(new TransferCodeFragment())));
        // The fixed system rows come after the pages, under a header.
        adapter.addGroupWithHeader(items, getString(R.string.settings_system));

        // Redraws the whole list after the groups change.
        adapter.notifyDataSetChanged();
    }

    private void openSettingsPage(int paramId) {
        Bundle args = new Bundle();
        // The index into getItemLoaders. For example, the third loader opens with ARG_PARAM_ID 2.
        args.putInt("ARG_PARAM_ID", paramId);
        DeviceSettingsFragment fragment = new DeviceSettingsFragment();
        fragment.setArguments(args);
        showFragment(fragment);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_settings_list,container,false);

        recyclerView=view.findViewById(R.id.rv_paramslist);
        recyclerView.setHasFixedSize(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter=new SettingsAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // Rebuilt on every view creation, so the item loaders are read again each time.
        rebuildItems();

        return view;
    }


    @Override
    public String getTitle() {
        return getString(R.string.devmenu_settings);
    }
}
