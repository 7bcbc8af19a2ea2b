/*
 * Shows the hot water settings of device 0 as a list with a single row, the ot_dhw_sp register,
 * and lets the user edit it. loadItems rebuilds the list on every resume and after each write.
 * Tapping a row first checks write privilege. For ot_dhw_sp it opens a numeric dialog bounded by
 * the OpenTherm setpoint limits, which reports back through sendDataPoint; any other row only
 * shows a toast. sendDataPoint writes the value inside a background progress dialog and reloads
 * the list on success.
 */
package app.hotwater;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.WeekSchedule;
import app.dialog.DialogFactory;
import app.dialog.DialogUtils2;
import app.help.OpenThermStatus;
import app.util2.DataPointSender;
import app.util2.ItemAdapter;
import app.util2.ListItem;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceInfo;
import com.teldevio.android.app.api.Register;
import com.wundasmart.app.R;

import java.util.ArrayList;
import java.util.List;

public class HotWaterSettingsFragment 
        extends Fragment 
        implements DataPointSender {
    
    private RecyclerView settingsList;
    private SettingsAdapter settingsAdapter;
    private WeekSchedule weekSchedule = new WeekSchedule();
    
    public HotWaterSettingsFragment() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hotwater_details_settings, container, false);
        
        settingsList = rootView.findViewById(R.id.rv_settings_list);
        settingsList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        settingsAdapter = new SettingsAdapter(getActivity());
        settingsList.setAdapter(settingsAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadItems();
    }

    /**
     * Rows without a register do nothing.
     */
    private void onItemClick(SettingsItem item) {
        if (item.device != null) {
            if (!DialogUtils2.checkWritePrivilege(getActivity(), item.device)) {
                return;
            }

            if (item.device.tid.equals("ot_dhw_sp")) {
                OpenThermStatus status = new OpenThermStatus(MyApp.getApiConfig());
                // This fragment is passed in as the receiver of the chosen value, through
                // sendDataPoint. The start value comes from parseFloatValue with 30 as its
                // argument, and the limits come from OpenThermStatus.
                DialogFragment dialog = DialogFactory.newInstance(
                        this,
                        item.device.description,
                        0,
                        item.device.tid,
                        item.device.unit,
                        item.device.parseFloatValue(30f),
                        status.getMinDhwSetpoint(),
                        status.getMaxDhwSetpoint(),
                        1f
                );
                dialog.show(getParentFragmentManager(), "");
            }
            else 
                Toast.makeText(getActivity(), "Item: " + item.device.description + " / " + item.device.getDisplayWithUnit(true),
                        Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void sendDataPoint(int itemId, String entryId, final String newValue) {
        DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {
            @Override
            public void execute() throws Exception {
                DeviceApi.RegisterBatch batch = new DeviceApi.RegisterBatch();
                batch.add(itemId, entryId, newValue);
                MyApp.getApiConfig().setRegisters(batch);
            }

            @Override
            public void onSuccess() {
                loadItems();
            }
        });
    }

    /**
     * Clears the list before adding, so repeated resumes and writes do not duplicate the row.
     */
    private void loadItems() {
        settingsAdapter.clearItems();

        // add items
        List<ListItem> list = new ArrayList<>();
        Register reg = MyApp.getApiConfig().getRegister(0, "ot_dhw_sp");
        // Icon id 0 and an empty value mean both the icon and the value views are hidden when the
        // row is bound.
        list.add(new SettingsItem(0, reg.description, reg.getDisplayWithUnit(true), "", reg));
        
        settingsAdapter.addPlainGroup(list);

        settingsAdapter.notifyDataSetChanged();
    }
    
    /**
     * A list row. itemId holds the icon resource id given as resIcon, and device is the register
     * the row edits.
     */
    public class SettingsItem extends ListItem {
        public int itemId;
        public String value;
        public String title;
        public String subtitle;
        public Register device;
        /**
         * 0 means no value icon.
         */
        public int valueIcon = 0;
        public DeviceInfo deviceInfo = null;

        public SettingsItem(int resIcon, String title, String subtitle, String value, Register device) {
            this.itemId = resIcon;
            this.title = title;
            this.subtitle = subtitle;
            this.value = value;
            this.device = device;
        }
    }
    
    public class SettingsAdapter extends ItemAdapter {
        public SettingsAdapter(Context context) {
            super(context);
        }

        @Override
        public ItemAdapter.BaseViewHolder createGroupViewHolder(View v) {
            return new SettingsViewHolder(v);
        }

        @Override
        public void bindGroupViewHolder(ListItem listItem, RecyclerView.ViewHolder holder) {
            // Each view is hidden when its field is empty or its icon id is 0, but its text or
            // image is still set.
            SettingsViewHolder context = (SettingsViewHolder) holder;
            SettingsItem item = (SettingsItem) listItem;

            context.iconView.setVisibility(item.itemId > 0 ? View.VISIBLE : View.GONE);
            context.iconView.setImageResource(item.itemId);
            context.title1View.setVisibility(item.title.isEmpty() ? View.GONE : View.VISIBLE);
            context.title1View.setText(item.title);
            context.title2View.setVisibility(item.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
            context.title2View.setText(item.subtitle);
            context.valueView.setVisibility(item.value.isEmpty() ? View.GONE : View.VISIBLE);
            context.valueView.setText(item.value);
            context.valueIconView.setVisibility(item.valueIcon > 0 ? View.VISIBLE : View.GONE);
            context.valueIconView.setImageResource(item.valueIcon);
        }

        @Override
        public void onGroupClicked(ListItem item) {
            onItemClick((SettingsItem) item);
        }

        public class SettingsViewHolder extends ItemAdapter.BaseViewHolder  {

            ImageView iconView;
            ImageView valueIconView;
            TextView title1View;
            TextView title2View;
            TextView valueView;

            /**
             * Inflates the row layout into contentContainer from BaseViewHolder and keeps its
             * child views for binding.
             */
            public SettingsViewHolder(View itemView) {
                super(itemView);

                View content = LayoutInflater.from(HotWaterSettingsFragment.this.getContext())
                        .inflate(R.layout.room_details_config_item, contentContainer, false);
                contentContainer.addView(content);
                iconView = content.findViewById(R.id.img_deviceicon);
                valueIconView = content.findViewById(R.id.img_Value);
                title1View = content.findViewById(R.id.txt_Text1);
                title2View = content.findViewById(R.id.txt_Text2);
                valueView = content.findViewById(R.id.txt_Value);
            }
        }
    }
}
