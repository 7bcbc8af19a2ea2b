/*
 * Lists enabled RF devices that flag themselves as updatable, and offers a button that starts an
 * update of all of them. While resumed it binds DeviceService, sets the service's poll interval to
 * 5000 ms, and rebuilds the list on each update broadcast. onPause sets the poll interval to 0 and
 * unbinds the service and the receiver. Row status is worked out at bind time from the controller
 * registers rf_update and rf_vid plus each device's alarm and sig entries. Rows in a problem state
 * show an icon, and tapping them opens a help dialog.
 */
package app.ui.device;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.DialogUtils2;
import app.util2.ItemAdapter;
import app.util2.ListItem;
import app.util2.Logger;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceInfo;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.api.Register;
import com.wundasmart.app.R;

import java.util.ArrayList;
import java.util.List;

public class UpdateRfFragment extends BaseDeviceFragment {

    /**
     * Assigned when the binding connects, and null until then. onPause checks for null before
     * touching it.
     */
    private DeviceService deviceService;

    private UpdateRfAdapter adapter;
    private RecyclerView recyclerView;
    private Button updateAllButton;

    private View infoView;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.debug("Fragment_UpdateRF", "onServiceConnected()");
            DeviceService.LocalBinder binder = (DeviceService.LocalBinder) service;
            deviceService = binder.getService();
            // Polling is set to 5000 ms only while this screen is bound. The broadcast is
            // requested straight away so the list refreshes without waiting a full interval.
            deviceService.pollIntervalMs = 5000;
            DeviceService.sendUpdateBroadcast(requireActivity());
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.debug("Fragment_UpdateRF", "onServiceDisconnected()");
        }
    };

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("Fragment_UpdateRF", "Receiver: " + intent.getAction());
            // getAction can be null. Only the update action triggers a rebuild.
            if ((intent.getAction() != null)) {
                if (intent.getAction().equals("com.wundasmart.app.INTENT_UPDATE")) {
                    UpdateRfFragment.this.refreshList();
                }
            }
        }
    };

    private void refreshList() {
        Logger.debug("Fragment_UpdateRF", "updateUI");

        List<ListItem> items = new ArrayList<>();

        // Starts at 1; index 0 holds controller-wide registers such as rf_update and rf_vid, not a
        // device. The device slots end where the rooms start.
        for (int i=1; i < MyApp.getApiConfig().getRoomStartVid(); i++) {
            DeviceInfo di = MyApp.getApiConfig().findDevice(i);
            if (di != null) {
                if (di.isEnabled()) {
                    Register device = di.findEntry("alarm");
                    if (device != null) {
                        long alarm = device.parseLongValue(0);
                        // 32768 is bit 15 (0x8000) of the device's alarm value.
                        if ((alarm & 32768) != 0) { // can update
                            items.add(new UpdateRfItem(di));
                        }
                    }
                }
            }
        }

        // The list is rebuilt from scratch on each refresh, with the info header first and then
        // the device group.
        adapter.clearItems();
        adapter.addCustomView(infoView); // add header

        adapter.addPlainGroup(items);
        adapter.notifyDataSetChanged();

        // The button is hidden when no device is updatable. It is enabled only while rf_update
        // reads 0, so it is disabled after startUpdateAll writes 2.
        updateAllButton.setVisibility((items.size() > 0) ? View.VISIBLE : View.GONE);
        updateAllButton.setEnabled(readRfUpdate() == 0);
    }

    /**
     * Compared with DeviceInfo.number in getStatus to pick out the device currently being updated.
     * There is no null check on the register.
     */
    private int readRfVid() {
        Register rfVid = MyApp.getApiConfig().getRegister(0, "rf_vid");
        return rfVid.parseIntValue(0);
    }

    private int readRfUpdate() {
        Register rfState = MyApp.getApiConfig().getRegister(0, "rf_update");
        return rfState.parseIntValue(0);
    }


    private void showProblemDialog(UpdateRfItem item) {
        if (item.getStatus() == UpdateRfItem.STATUS_ERROR_BAT) {
            DialogUtils2.showHelpDialog(getActivity(),
                    getString(R.string.updaterf_problem_title),
                    R.drawable.rfupdate_problem_battery,
                    getString(R.string.updaterf_problem_bat),
                    null
            );
            return;
        }
        if (item.getStatus() == UpdateRfItem.STATUS_ERROR_SIG) {
            DialogUtils2.showHelpDialog(getActivity(),
                    getString(R.string.updaterf_problem_title),
                    R.drawable.rfupdate_problem_signal,
                    getString(R.string.updaterf_problem_sig) ,
                    null
            );
            return;
        }

        // others: no warning
    }


    /**
     * Writes 2 to rf_update. getStatus treats 2 the same way as 1. showLoadingDialog runs this
     * write and then refreshList.
     */
    private static void startUpdateAll() throws ApiException {
        MyApp.getApiConfig().setRegisterValue(0, "rf_update", "2");
    }

    private void onUpdateAllClicked(View v) {
        DialogUtils2.showLoadingDialog(requireActivity(),
                UpdateRfFragment::startUpdateAll,
                this::refreshList
        );
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_updaterf_list, container, false);

        // The header is inflated without a parent because the adapter adds it as a custom view at
        // the top of each rebuilt list.
        infoView = getLayoutInflater().inflate(R.layout.fragment_updaterf_list_info, null);
        updateAllButton = infoView.findViewById(R.id.btn_updateall);
        updateAllButton.setEnabled(false);
        updateAllButton.setOnClickListener(
                this::onUpdateAllClicked
        );

        recyclerView = view.findViewById(R.id.rv_paramslist);
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new UpdateRfAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.debug("Fragment_UpdateRF", "onPause();");

        if (deviceService != null) {
            // Undoes the 5000 ms interval set on connect. deviceService can still be null if the
            // binding never connected.
            deviceService.pollIntervalMs = 0;
        }

        // Both calls pair with the bind and register calls in onResume.
        requireActivity().unbindService(serviceConnection);
        requireActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = new Intent(getActivity(), DeviceService.class);
        requireActivity().bindService(intent, serviceConnection,Context.BIND_AUTO_CREATE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wundasmart.app.INTENT_UPDATE");
        requireActivity().registerReceiver(updateReceiver, intentFilter);

        // Fills the list at once from the cached config, before the service has connected.
        refreshList();
    }

    @Override
    public String getTitle() {
        return getString(R.string.devmenu_device_update);
    }

    public class UpdateRfItem extends ListItem {

        /**
         * Values of 100 and above are problem states. The adapter uses >= 100 to show the arrow
         * and problem icons.
         */
        public static final int STATUS_UNKNOWN = 0;
        public static final int STATUS_PENDING = 1;
        public static final int STATUS_LOADING = 2;

        public static final int STATUS_ERROR_SIG = 101;
        public static final int STATUS_ERROR_BAT = 102;

        DeviceInfo device;

        public UpdateRfItem(DeviceInfo device) {
            super();
            this.device = device;
        }

        /**
         * Reads rf_update and rf_vid on every call. When rf_update is 1 or 2, the device whose
         * number equals rf_vid is LOADING. Any other device is ERROR_BAT if its alarm bit 0 is
         * set, otherwise ERROR_SIG if sig is below 45, otherwise PENDING. When rf_update is 3, the
         * rf_vid device is ERROR_SIG and the others are PENDING. Any other value gives UNKNOWN.
         * For example, with rf_update 2, rf_vid 4, and device 5 having alarm 0 and sig 40, the
         * result is ERROR_SIG.
         */
        public int getStatus() {
            int state = UpdateRfFragment.this.readRfUpdate();
            switch (state) {
                case 1:
                case 2:
                    if (device.number == UpdateRfFragment.this.readRfVid()) {
                        return STATUS_LOADING;

                    } else { // check for problems
                        long alarm = device.findEntry("alarm").parseLongValue(0);
                        if ((alarm & 0x0001) != 0) {
                            return STATUS_ERROR_BAT;

                        } else {
                            int sig = device.findEntry("sig").parseIntValue(0);
                            if (sig < 45) {
                                return STATUS_ERROR_SIG;
                            }
                        }
                        return STATUS_PENDING;
                    }

                case 3:
                    if (device.number != UpdateRfFragment.this.readRfVid()) {
                        return STATUS_PENDING;
                    }
                    return STATUS_ERROR_SIG;

                default:
                    return STATUS_UNKNOWN;
            }
        }
    }

    public class UpdateRfAdapter extends ItemAdapter {
        public UpdateRfAdapter(Context context) {
            super(context); // call base constructor
        }

        @Override
        public BaseViewHolder createGroupViewHolder(View view) {
            return new UpdateRfViewHolder(view);
        }

        @Override
        public void bindGroupViewHolder(ListItem listItem, RecyclerView.ViewHolder holder) {
            UpdateRfViewHolder viewHolder = (UpdateRfViewHolder) holder;
            UpdateRfItem item = (UpdateRfItem) listItem;

            viewHolder.icon.setImageResource(MyApp.appServices.getDeviceIcon(item.device));
            viewHolder.nameText.setText(MyApp.appServices.getDeviceName(item.device));

            // Detail line is the device description followed by its "v" entry in parentheses. A
            // device without a "v" entry would fail here.
            String status = MyApp.getApiConfig().getDeviceDescription(item.device);
            Register version = item.device.findEntry("v");
            status += " (" + version.getDisplayValue() + ")";
            viewHolder.detailText.setText(status);

            // getStatus is called again for each view, re-reading the registers. Loading rows show
            // the spinner.
            viewHolder.progressBar.setVisibility(
                    (item.getStatus() == UpdateRfItem.STATUS_LOADING) ? View.VISIBLE : View.INVISIBLE
            );

            viewHolder.waitingText.setVisibility(
                    (item.getStatus() == UpdateRfItem.STATUS_PENDING) ? View.VISIBLE : View.INVISIBLE
            );

            // The arrow and problem icon appear together, only for ERROR_SIG and ERROR_BAT.
            viewHolder.arrowIcon.setVisibility(
                    (item.getStatus() >= 100) ? View.VISIBLE : View.INVISIBLE
            );

            viewHolder.problemIcon.setVisibility(
                    (item.getStatus() < 100) ? View.INVISIBLE : View.VISIBLE
            );
        }

        @Override
        public void onGroupClicked(ListItem listItem) {
            // showProblemDialog does nothing for rows that are not in a problem state.
            UpdateRfFragment.this.showProblemDialog(
                    (UpdateRfItem) listItem
            );
        }

        public class UpdateRfViewHolder extends ItemAdapter.BaseViewHolder {
            ImageView icon;
            ProgressBar progressBar;
            TextView nameText;
            TextView detailText;
            TextView waitingText;
            ImageView arrowIcon;
            ImageView problemIcon;

            public UpdateRfViewHolder(View view) {
                super(view);

                // The row layout is inflated into the base holder's contentContainer and added
                // there, rather than replacing the holder's view.
                View itemView = LayoutInflater.from(UpdateRfFragment.this.getContext())
                        .inflate(R.layout.device_updaterf_item, contentContainer, false);

                contentContainer.addView(itemView);

                icon = itemView.findViewById(R.id.img_DeviceType);

                progressBar = itemView.findViewById(R.id.progressBar);
                // Starts hidden. bindGroupViewHolder then switches it between VISIBLE and
                // INVISIBLE.
                progressBar.setVisibility(View.GONE);

                nameText = itemView.findViewById(R.id.txt_Text1);
                detailText = itemView.findViewById(R.id.txt_Text2);

                waitingText = itemView.findViewById(R.id.txt_waiting);
                problemIcon = itemView.findViewById(R.id.img_problem);
                arrowIcon = itemView.findViewById(R.id.img_arrow);
            }
        }
    }


}
