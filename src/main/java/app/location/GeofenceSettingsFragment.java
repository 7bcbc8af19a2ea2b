/*
 * Geofencing settings screen, shown as a list of tappable rows grouped under headers. Each row
 * carries a lambda that opens a dialog through GeoFenceHelpers with a request code. Results for
 * the edit (1) and room (3) dialogs come back in onActivityResult, which re-registers on a worker
 * thread, returns to the UI thread and funnels the reply into applyDocument. applyDocument updates
 * the shared GeoFenceHelpers controller under a progress dialog and then rebuilds the rows;
 * whether the phone group appears depends on the controller's registered data.
 */
package app.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import app.dialog.DialogUtils2;
import app.ui.device.BaseDeviceFragment;
import app.util2.ItemAdapter;
import app.util2.ListItem;

import com.teldevio.android.app.MyApp;
import com.wundasmart.app.R;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class GeofenceSettingsFragment extends BaseDeviceFragment {




    /**
     * Created in onCreateView; its registered data decides which rows exist, and the row actions
     * and the background re-registration read it.
     */
    private GeoFenceHelpers controller;

    /**
     * One row; every row built here uses kind 0, and the listener is what a tap runs.
     */
    public class SettingsItem extends ListItem {
        public int kind;
        public String label;
        ItemClickListener listener;

        public SettingsItem(int kind, String label, ItemClickListener listener) {
            this.kind=kind;
            this.label=label;
            this.listener=listener;
        }
    }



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
            // Delegates the tap to the row's own lambda, so the adapter needs no knowledge of what
            // each row does.
            settingsItem.listener.onClick(settingsItem);
        }

        public class SettingsViewHolder extends BaseViewHolder {
            TextView titleView;
            ImageView arrowView;

            public SettingsViewHolder(View viewRoot) {
                super(viewRoot);
                // The row layout is inflated into the base holder's content container, and the
                // arrow icon is set in code for every row.
                View v= LayoutInflater.from(GeofenceSettingsFragment.this.getContext()).inflate(R.layout.wunda_settings_item, contentContainer, false);
                contentContainer.addView(v);
                titleView=v.findViewById(R.id.txt_text);
                arrowView=v.findViewById(R.id.img_arrow);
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
     * Clears and refills the list from the current controller state and API config; it notifies
     * the adapter, so it has to run on the UI thread.
     */
    private void rebuildItems() {
        adapter.clearItems();
        // The smartphone group appears only once this phone has registered data and the API config
        // allows phone geofencing; if neither group qualifies, the list stays empty.
        if (controller.getRegisteredData() != null && MyApp.getApiConfig().hasPhoneGeofencing()) {

            List<ListItem> items = new ArrayList<>();
            items.add(new SettingsItem(0, getString(R.string.geofencing_name_distance), item -> pickDistance((SettingsItem) item)));
            items.add(new SettingsItem(0, getString(R.string.geofencing_room_list), item -> pickRooms((SettingsItem) item)));
            adapter.addGroupWithHeader(items, getString(R.string.geofencing_smartphone_settings));
        }
        if (MyApp.getApiConfig().hasGeofencing()) {

            List<ListItem> items = new ArrayList<>();
            items.add(new SettingsItem(0, getString(R.string.geofencing_system_location), item -> openSystemLocation((SettingsItem) item)));
            items.add(new SettingsItem(0, getString(R.string.geofencing_room_actions), item -> openRoomActions((SettingsItem) item)));
            items.add(new SettingsItem(0, getString(R.string.geofencing_user_list), item -> openUserList((SettingsItem) item)));
            adapter.addGroupWithHeader(items, getString(R.string.geofencing_settings));
        }
        adapter.notifyDataSetChanged();
    }

    private void openUserList(SettingsItem item) {
        // Each system-wide action returns early unless checkAdminPrivilege passes for the current
        // activity.
        if (!DialogUtils2.checkAdminPrivilege(getActivity())) return;
        this.showFragment(new GeofenceUserListFragment());
    }

    /**
     * The controller parses the document inside the progress dialog's task, and the rows are
     * rebuilt only in onSuccess, so they reflect the updated state.
     */
    private void applyDocument(Document document) {
        // The result was posted while attached; the page may have been left before it runs.
        if (getActivity() == null) return;

        DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {
            @Override
            public void execute() throws Exception {
                controller.updateFromDocument(document);
            }

            @Override
            public void onSuccess() {
                    rebuildItems();
            }
        });

    }

    private void openRoomActions(SettingsItem item) {
        if (!DialogUtils2.checkAdminPrivilege(getActivity())) return;
        // Request code 4; onActivityResult does not act on this result.
        GeoFenceHelpers.openRoomActionsDialog(this, 4);

    }

    private void openSystemLocation(SettingsItem item) {
        if (!DialogUtils2.checkAdminPrivilege(getActivity())) return;
        // Request code 0; as with code 4, no result handling follows.
        GeoFenceHelpers.openLocationSelectDialog(this, 0);

    }

    private void pickRooms(SettingsItem item) {
        // Room selection edits existing registered data, so it does nothing when there is none.
        if (controller.getRegisteredData() == null) return;
        if (!DialogUtils2.checkAdminPrivilege(getActivity())) return;
        GeoFenceHelpers.openRoomSelectDialog(this, 3, controller.getRegisteredData());
    }

    private void pickDistance(SettingsItem item) {
        // Request code 1; onActivityResult handles the result by re-registering with the edited
        // data.
        GeoFenceHelpers.openEditDialog(this, 1, controller.getRegisteredData(),false);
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

        // The controller must exist before applyDocument runs, because its background task and
        // rebuildItems both read it.
        controller=new GeoFenceHelpers(this);
        // On a fresh start the list is built through the same update-then-rebuild path with no
        // document; when saved state is being restored, this step is skipped.
        if (savedInstanceState==null) applyDocument(null);

        return view;
    }


    @Override
    public String getTitle() {
        return getString(R.string.geofencing);
    }

    /**
     * Runs on the worker thread started in onActivityResult. Registration happens off the UI
     * thread, and the result is posted back only if the fragment is still attached.
     */
    private void fetchDocumentForRooms(GeoFenceHelpers.GeoFenceData data) {
        final Document document=controller.checkPresenceAndRegister(getActivity(),data);
        if (getActivity()==null) return;

        getActivity().runOnUiThread(() -> {
            onDocumentLoaded(document);
        });
    }

    /**
     * Same flow as fetchDocumentForRooms, used for the edit-dialog result.
     */
    private void fetchDocumentForSelection(GeoFenceHelpers.GeoFenceData data) {
        final Document document=controller.checkPresenceAndRegister(getActivity(),data);
        if (getActivity()==null) return;

        getActivity().runOnUiThread(() -> {
            onDocumentReady(document);
    });
    }

    private void onDocumentLoaded(Document document) {
        applyDocument(document);
    }

    private void onDocumentReady(Document document) {
        applyDocument(document);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored. Both handled codes read the dialog's
        // GeoFenceData from the extras and register it on a new thread, because
        // checkPresenceAndRegister returns its document directly to the caller.
        if (resultCode== Activity.RESULT_OK) {
            // 1: edit dialog, 3: room selection dialog
            if (requestCode== 1) {
                GeoFenceHelpers.GeoFenceData registeredData=GeoFenceHelpers.readGeoFenceData(data.getExtras());
                new Thread(() -> GeofenceSettingsFragment.this.fetchDocumentForSelection(registeredData)).start();
            } else if (requestCode==3) {
                GeoFenceHelpers.GeoFenceData registeredData=GeoFenceHelpers.readGeoFenceData(data.getExtras());
                new Thread(() -> GeofenceSettingsFragment.this.fetchDocumentForRooms(registeredData)).start();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
