/*
 * Shows the settings of the room supplied by the host RoomDetailsActivity as groups in a
 * RecyclerView: name, three temperatures, window and lock toggles, an expandable group of radio
 * devices, an expandable group of advanced parameters, and, for root users, buttons to remove the
 * room or add a device. updateUi rebuilds the whole list from MyApp.getApiConfig() every time and
 * is called on creation, after a successful register write, and when child screens with request
 * codes 2 or 5 return. A tap reaches handleItemAction through the adapter, which chooses a dialog
 * or direct write by the register's tid. Dialogs report changes back through sendDataPoint or
 * submit, which write a RegisterBatch behind a progress dialog and redraw on success.
 */
package app.room;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.DeviceEntry;
import app.dialog.AddDeviceDialogFragment;
import app.dialog.DialogFactory;
import app.dialog.DialogUtils2;
import app.help.HelpLinks;
import app.util2.DataPointSender;
import app.util2.ItemAdapter;
import app.util2.ListItem;
import app.util2.Logger;
import app.util2.RequestSubmitter;
import app.util2.StringUtils;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi.RegisterBatch;
import com.teldevio.android.app.api.DeviceInfo;
import com.teldevio.android.app.api.Register;
import com.teldevio.android.app.api.ThermostatZone;
import com.teldevio.android.app.devicelist.DeviceConfigActivity;
import com.teldevio.android.app.rooms.RoomDetailsActivity;
import com.teldevio.android.app.wizard.WizardActivity;
import com.wundasmart.app.R;

import java.util.ArrayList;
import java.util.List;

public class RoomSettingsFragment extends Fragment implements DataPointSender, RequestSubmitter {

    private RecyclerView recyclerView;
    private RoomItemAdapter adapter;

    /**
     * Reallocated on every updateUi with the current relay and wirecentre counts, then filled only
     * while the advanced group is built.
     */
    private String[] relayNames;
    private String[] sensorNames;
    private String[] sensorIds;

    /**
     * The group header items returned by addExpandableGroup; the next rebuild reads isExpanded
     * from them so an open group stays open after a refresh.
     */
    private ListItem advancedExpanded = null;
    private ListItem devicesExpanded = null;

    /**
     * The adapter must exist before updateUi runs, because updateUi starts by clearing it. The
     * host activity must be a RoomDetailsActivity, since getRoom casts to it.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_room_details_config, container, false);
        recyclerView = view.findViewById(R.id.rv_room_settings);
        recyclerView.setHasFixedSize(false);

        final LinearLayoutManager rvLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(rvLayoutManager);

        adapter = new RoomItemAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        updateUi();
        return view;
    }

    /**
     * Code 1 is the add-device dialog opened in showAddDeviceDialog; its chosen type picks the
     * wizard schema, and the wizard is started with code 2. Codes 2 (wizard) and 5
     * (DeviceConfigActivity) only rebuild the list. A cancelled add-device dialog starts nothing.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                final String data_str = data.getStringExtra("com.teldevio.android.app.dialogs.AddNewDeviceDialog");
                WizardActivity.startWizardForRoom(this, WizardActivity.getSchemaIdForType(data_str), getRoom().getRoomId(), 2); // start wizard to add device
            }
        } else if (requestCode == 2) {
            updateUi();
        } else if (requestCode == 5) {
            updateUi();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * While the fragment is detached the batch is dropped without being written.
     */
    @Override
    public void submit(RegisterBatch batch) {
        if (getActivity() != null) {
            DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {
                @Override
                public void execute() throws ApiException {
                    // Runs on the background task, so the device write does not block the UI
                    // thread. The list is rebuilt only after the write succeeds, while the
                    // fragment still has its activity.
                    MyApp.getApiConfig().setRegisters(batch);
                }

                @Override
                public void onSuccess() {
                    if (getActivity() != null)
                        updateUi();
                }
            });
        }
    }

    /**
     * Wraps one register write in a batch so single edits and batch edits share the same progress
     * dialog and refresh path.
     */
    @Override
    public void sendDataPoint(int device, String register, String value) {
        RegisterBatch batch = new RegisterBatch();
        batch.add(device, register, value);
        submit(batch);
    }

    /**
     * The flag comes from onAddDeviceClicked and is true only when the room's thermostat is not
     * enabled.
     */
    private void showAddDeviceDialog(boolean allowBigRadio) {
        AddDeviceDialogFragment.DeviceItem[] thermostatDevices = AddDeviceDialogFragment.getThermostatDevices(getActivity(), MyApp.getApiConfig(), allowBigRadio);

        String title = getString(R.string.add_device);
        AddDeviceDialogFragment dialog = AddDeviceDialogFragment.newInstanceForFragment(this, 1, title, thermostatDevices);
        dialog.show(getParentFragmentManager(), "");
    }

    /**
     * The register's description is used as both the dialog title and message; the entered text
     * goes to saveName.
     */
    private void showRenameDialog(final Register register) {

        DialogUtils2.showEditTextDialog(getActivity(), register.description, register.description, register.getDisplayValue(),
                getString(R.string.cancel), getString(R.string.action_save), text -> saveName(register, text));
    }

    /**
     * One row of the list. The constructors build a plain row with title, value and subtitle, a
     * toggle row whose stateIcon shows the on or off image, or a device row whose icon comes from
     * appServices. A non-null device makes handleItemAction treat the row as a device, before the
     * datapoint is considered.
     */
    public class RoomListItem extends ListItem {
        public int iconRes;
        public String title;
        public String value;
        public String subtitle;
        public int stateIcon;
        public Register datapoint;
        public DeviceInfo device;

        public RoomListItem(int iconRes, String title, String value, String subtitle, Register datapoint) {
            this.stateIcon = 0;
            this.device = null;

            this.iconRes = iconRes;
            this.title = title;
            this.value = value;
            this.subtitle = subtitle;
            this.datapoint = datapoint;
        }

        public RoomListItem(int iconRes, String value, boolean toggle, Register datapoint) {
            this.stateIcon = 0;
            this.device = null;

            this.iconRes = iconRes;
            this.title = "";
            this.value = value;
            this.subtitle = "";

            this.stateIcon = toggle ? R.drawable.ic_toogle_button_on : R.drawable.ic_toogle_button_off;
            this.datapoint = datapoint;
        }

        /**
         * Device rows carry no datapoint, so taps on them always open device configuration.
         */
        public RoomListItem(DeviceInfo device) {
            this.iconRes = 0;
            this.title = "";
            this.value = "";
            this.subtitle = "";
            this.stateIcon = 0;
            this.device = null;

            this.iconRes = MyApp.appServices.getDeviceIcon(device);
            this.value = device.getDisplayName();
            this.device = device;
        }
    }

    public class RoomItemAdapter extends ItemAdapter {

        public RoomItemAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder createGroupViewHolder(View view) {
            return new RoomItemViewHolder(view);
        }

        /**
         * Each view is hidden when its string is empty or its resource id is zero, so title, value
         * and subtitle must be non-null. value is shown in the txt_Text2 view and subtitle in the
         * txt_Value view.
         */
        @Override
        public void bindGroupViewHolder(ListItem item, RecyclerView.ViewHolder _holder) {

            RoomItemViewHolder holder = (RoomItemViewHolder) _holder;
            RoomListItem data = (RoomListItem) item;
            holder.iconView.setVisibility(data.iconRes > 0 ? View.VISIBLE : View.GONE);
            holder.iconView.setImageResource(data.iconRes);
            holder.titleView.setVisibility(data.title.isEmpty() ? View.GONE : View.VISIBLE);
            holder.titleView.setText(data.title);
            holder.subtitleView.setVisibility(data.value.isEmpty() ? View.GONE : View.VISIBLE);
            holder.subtitleView.setText(data.value);
            holder.valueView.setVisibility(data.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
            holder.valueView.setText(data.subtitle);
            holder.valueIcon.setVisibility(data.stateIcon > 0 ? View.VISIBLE : View.GONE);
            holder.valueIcon.setImageResource(data.stateIcon);
        }

        public class RoomItemViewHolder extends ItemAdapter.BaseViewHolder {

            ImageView iconView;
            ImageView valueIcon;
            TextView titleView;
            TextView subtitleView;
            TextView valueView;

            /**
             * The row layout is inflated into the base holder's contentContainer, and the lookups
             * below use that inflated row, not the view passed to the constructor.
             */
            public RoomItemViewHolder(View itemView) {
                super(itemView);
                itemView = LayoutInflater.from(RoomSettingsFragment.this.getContext()).inflate(R.layout.room_details_config_item, contentContainer, false);
                contentContainer.addView(itemView);
                iconView = itemView.findViewById(R.id.img_deviceicon);
                valueIcon = itemView.findViewById(R.id.img_Value);
                titleView = itemView.findViewById(R.id.txt_Text1);
                subtitleView = itemView.findViewById(R.id.txt_Text2);
                valueView = itemView.findViewById(R.id.txt_Value);
            }
        }

        /**
         * Casts the tapped item to RoomListItem before handing it to the fragment.
         */
        @Override
        public void onGroupClicked(ListItem item) {
            onItemClick(RoomSettingsFragment.this, (RoomListItem) item);
        }
    }

    /**
     * The name is trimmed and then passed through StringUtils.truncate with 32 before being
     * written to the register's parent device under its tid.
     */
    private void saveName(Register register, String value) {
        value = value.trim();
        value = StringUtils.truncate(value, 32);
        sendDataPoint(register.parent.number, register.tid, value);
    }

    /**
     * Each room owns one bit of the device 0 register, e.g. room 3 gives mask 8; changeBit is
     * called in "toggle" mode. This runs inside a loading dialog, not on the UI thread's click
     * handler directly.
     */
    private void toggleWindow(RoomListItem item) throws ApiException {
        int new_config = 1 << getRoom().getRoomId();
        MyApp.getApiConfig().changeBit(0, item.datapoint.tid, new_config, "toggle");
    }

    private void onRemoveRoomClicked(ListItem item) {
        confirmRemoveRoom();
    }

    private void onAddDeviceClicked(ListItem item) {
        showAddDeviceDialog(!getRoom().getThermostat().isEnabled());
    }

    private void onRoomSettingsClicked(ListItem item) {
        HelpLinks.openQuestionPage(getActivity(), R.integer.SupportPage_RoomSettings);
    }

    /**
     * Static entry point used by the adapter; it forwards to the private handler.
     */
    static void onItemClick(final RoomSettingsFragment fragment, final RoomListItem item) {
        fragment.handleItemAction(item);
    }

    /**
     * Register rows are checked for write privilege first and do nothing if it is refused. Any tid
     * not matched below only shows its value in a toast.
     */
    private void handleItemAction(final RoomListItem item) {
        if (item.device != null) {
            DeviceConfigActivity.startFromFragment(this, 5, item.device, false);
        } else if (item.datapoint != null) {
            if (!DialogUtils2.checkWritePrivilege(getActivity(), item.datapoint)) return;

            if (item.datapoint.tid.equals("name")) {
                showRenameDialog(item.datapoint);
            } else if (item.datapoint.tid.equals("t_lo")) {
                DialogUtils2.showTemperatureDialog(getActivity(), item.datapoint, this);
            } else if (item.datapoint.tid.equals("t_norm")) {
                DialogUtils2.showTemperatureDialog(getActivity(), item.datapoint, this);
            } else if (item.datapoint.tid.equals("t_hi")) {
                DialogUtils2.showTemperatureDialog(getActivity(), item.datapoint, this);
            } else if (item.datapoint.tid.equals("relays")) {
                DialogUtils2.showDeviceChoiceDialog(getActivity(), item.datapoint, this);
            } else if (item.datapoint.tid.equals("hb0")) {
                // The connection-box row edits hb0 and hb1 together, since the wirecentre masks
                // are split across both registers.
                Register sensorRegister1 = getRoom().getRoom().findEntry("hb0");
                Register sensorRegister2 = getRoom().getRoom().findEntry("hb1");
                DialogUtils2.showConfigureConnectionDialog(getActivity(), sensorRegister1, sensorRegister2, this);
            } else if (item.datapoint.tid.equals("zone")) {
                int hs_channel = MyApp.getApiConfig().getRegister(0, "hs_channel").parseIntValue(0);
                int hs_ch4_config = MyApp.getApiConfig().getRegister(0, "hs_ch4_config").parseIntValue(0);

                // Upper bound for the bit-select dialog. Example: hs_channel 3 with hs_ch4_config
                // 1 gives 3, with 0 gives 4; any other combination, such as hs_channel 4, keeps 1.
                int max = 1;
                if (hs_channel == 0 || hs_channel == 1) max = 1;
                else if (hs_channel == 2) max = 2;
                else if (hs_channel == 3 && hs_ch4_config == 1) max = 3;
                else if (hs_channel == 3 && hs_ch4_config == 0) max = 4;

                DialogUtils2.showBitSelectDialog(getActivity(), item.datapoint, max, this);
            } else if (item.datapoint.tid.equals("wnd_cfg")) {
                // The window toggle runs behind a loading dialog and the list is rebuilt
                // afterwards to show the new bit.
                DialogUtils2.showLoadingDialog(getActivity(), () -> toggleWindow(item), () -> updateUi());
            } else if (item.datapoint.tid.equals("lock")) {
                // Flips the lock directly without a dialog: 0 becomes "1" and any other value
                // becomes "0".
                sendDataPoint(item.datapoint.parent.number, item.datapoint.tid, (item.datapoint.parseIntValue(0) == 0 ? "1" : "0"));
            } else if (item.datapoint.tid.equals("tmax")) {
                DialogFactory.newInstanceFromConfig(this, item.datapoint).show(getParentFragmentManager(), "");
            } else if (item.datapoint.tid.equals("tmaxh")) {
                DialogFactory.newInstanceFromConfig(this, item.datapoint).show(getParentFragmentManager(), "");
            } else if (item.datapoint.tid.equals("irel")) {
                DialogUtils2.showSingleDeviceChoice(getActivity(), item.datapoint, this);
            } else {
                // for all other data points - display value
                Toast.makeText(getActivity(), "Item: " + item.datapoint.description + " / " + item.datapoint.getDisplayWithUnit(true), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks for confirmation, then deletes the room passing its id plus one, and on success closes
     * the host activity; nothing happens on cancel.
     */
    private void confirmRemoveRoom() {

        DialogUtils2.showYesNoDialogFull(getActivity(), getString(R.string.txt_RemoveRoom), getString(R.string.dialog_remove_room_text, getRoom().getName()),
                getString(R.string.cancel), getString(R.string.remove),
                new DialogUtils2.YesNoCallback() {
                    @Override
                    public void onPositive() {

                        DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {
                            @Override
                            public void execute() throws ApiException {

                                final int room_id = getRoom().getRoomId();
                                MyApp.getApiConfig().deleteRoom(room_id + 1);
                            }

                            @Override
                            public void onSuccess() {

                                if (getActivity() != null)
                                    getActivity().finish();
                            }
                        });

                    }

                    @Override
                    public void onNegative() {

                    }
                }
        );
    }

    /**
     * Static entry point that lets other code trigger a rebuild of the list.
     */
    static void refreshUi(RoomSettingsFragment fragment) {
        fragment.updateUi();
    }

    /**
     * Returns without touching the list when no API config is loaded. Otherwise every group is
     * cleared and rebuilt, so list items never survive a refresh except through the expanded
     * flags.
     */
    private void updateUi() {
        Logger.debug("RoomDetails_Settings_Fragment", "udpateUI. MyApp.getApiConfig() == null: " + (MyApp.getApiConfig() == null));
        if (MyApp.getApiConfig() == null) return;

        relayNames = new String[MyApp.getApiConfig().getRelaysSize()];
        sensorNames = new String[MyApp.getApiConfig().getWirecentresSize()];
        sensorIds = new String[MyApp.getApiConfig().getWirecentresSize()];

        adapter.clearItems();

        // name
        {
            // The name row shows the register's display text and opens the rename dialog when
            // tapped.
            List<ListItem> items = new ArrayList<>();
            Register nameRegister = getRoom().getRoom().findEntry("name");
            items.add(new RoomListItem(0, getString(R.string.txt_room_name), nameRegister.getDisplayWithUnit(true), "", nameRegister));
            adapter.addPlainGroup(items);
        }

        // temperatures
        {
            List<ListItem> items = new ArrayList<>();
            Register tempRegister1 = getRoom().getRoom().findEntry("t_lo");
            items.add(new RoomListItem(R.drawable.ic_circle_tempre_lo, "", tempRegister1.description, tempRegister1.getDisplayWithUnit(true), tempRegister1));
            Register tempRegister2 = getRoom().getRoom().findEntry("t_norm");
            items.add(new RoomListItem(R.drawable.ic_circle_tempre_hi, "", tempRegister2.description, tempRegister2.getDisplayWithUnit(true), tempRegister2));
            Register tempRegister3 = getRoom().getRoom().findEntry("t_hi");
            items.add(new RoomListItem(R.drawable.ic_circle_tempre_hiplus, "", tempRegister3.description, tempRegister3.getDisplayWithUnit(true), tempRegister3));
            adapter.addPlainGroup(items);
        }

        // window / lock
        {
            List<ListItem> items = new ArrayList<>();
            Register windowRegister = MyApp.getApiConfig().findDevice(0).findEntry("wnd_cfg");
            // Example: wnd_cfg 5 (bits 0 and 2) and room id 2 give mask 4, so the toggle shows on;
            // room id 1 gives mask 2 and shows off.
            boolean on = (windowRegister.parseIntValue(0) & (1 << getRoom().getRoomId())) != 0;
            items.add(new RoomListItem(R.drawable.ic_openwindow, windowRegister.description, on, windowRegister));
            Register lockRegister = getRoom().getRoom().findEntry("lock");
            // The lock register is optional and its row is added only when the room has one.
            if (lockRegister != null) {
                items.add(new RoomListItem(R.drawable.ic_childlock, lockRegister.description, lockRegister.parseIntValue(0) == 1, lockRegister));
            }
            adapter.addPlainGroup(items);
        }

        // devices
        {

            List<ListItem> items = new ArrayList<>();
            // The warning text is always the first item, so the group is added only when at least
            // one device follows it.
            items.add(ListItem.createText(getString(R.string.room_settings_warning), Color.RED));

            if (getRoom().getThermostat().isEnabled())
                items.add(new RoomListItem(getRoom().getThermostat()));

            // Radio devices listed after the thermostat come from the room's thermostats list.
            for (int i = 0; i < getRoom().thermostats.size(); i++) {
                items.add(new RoomListItem(getRoom().thermostats.get(i).device));
            }

            if (items.size() > 1) {
                // Passing the previous header's expanded state keeps the group open across
                // rebuilds.
                devicesExpanded = adapter.addExpandableGroup(items, getString(R.string.radio_devices), devicesExpanded != null && devicesExpanded.isExpanded());
            }
        }

        // advanced parameters
        {
            List<ListItem> items = new ArrayList<>();
            items.add(ListItem.createText(getString(R.string.room_settings_warning), Color.RED));

            // connected zone
            Register register_zone = getRoom().getRoom().findEntry("zone");
            if (register_zone != null) {
                items.add(new RoomListItem(R.drawable.ic_device_icon_lormedex, register_zone.description, register_zone.getDisplayWithUnit(true), "", register_zone));
            }

            Register register_irel = getRoom().getRoom().findEntry("irel");
            if (register_irel != null) {
                items.add(new RoomListItem(R.drawable.ic_icon_hub2_0, "", register_irel.description, register_irel.getDisplayWithUnit(true), register_irel));
            }

            // relays
            if (getRoom().getRoom().hasEntry("relays")) {
                Register relayRegister = getRoom().getRoom().findEntry("relays");

                int relayMask = relayRegister.parseIntValue(0);
                // The relays row is shown when any relay is active or when this room already has
                // relays assigned.
                if (MyApp.getApiConfig().hasActiveRelay() || relayMask > 0) {

                    String value2 = "";

                    // Example: mask 5 selects relays 1 and 3, whose names are joined by a newline.
                    // An empty relay name becomes the "relay" string plus its number from 1.
                    for (int i = 0; i < MyApp.getApiConfig().getRelaysSize(); i++) {
                        DeviceInfo d = MyApp.getApiConfig().findDevice(MyApp.getApiConfig().getRelayStartVid() + i);
                        relayNames[i] = d.findEntry("name").getDisplayValue();
                        if (relayNames[i].isEmpty()) relayNames[i] = getString(R.string.relay) + " " + (i + 1);
                        if ((relayRegister.parseIntValue(0) & (1 << i)) != 0)
                            value2 += (value2.isEmpty() ? "" : "\n") + relayNames[i];
                    }

                    if (value2.isEmpty())
                        value2 = getString(R.string.txt_relay_config_no_assigned);

                    items.add(new RoomListItem(R.drawable.ic_device_icon_relay_v2, relayRegister.description, value2, "", relayRegister));
                }
            }

            // sensors
            if (MyApp.getApiConfig().hasActiveWirecentre()) {

                Register sensorRegister1 = getRoom().getRoom().findEntry("hb0");
                Register sensorRegister2 = getRoom().getRoom().findEntry("hb1");
                long reg1 = sensorRegister1.parseLongValue(0);
                long reg2 = sensorRegister2.parseLongValue(0);
                long hb[] = new long[]{reg1, reg2};

                String value = "";
                // Ids and names are stored for every wirecentre, including disabled ones, before
                // the enabled check skips the mask work.
                for (int i = 0; i < MyApp.getApiConfig().getWirecentresSize(); i++) {
                    DeviceInfo d = MyApp.getApiConfig().findDevice(MyApp.getApiConfig().getWirecentreStartVid() + i);
                    sensorIds[i] = d.name;
                    sensorNames[i] = d.findEntry("t").getDisplayValue();

                    if (!d.isEnabled()) continue;

                    // each register holds two 16-bit masks; bit 15 stands for the relay
                    int num = i % 2;
                    // Two wirecentres share one register: index 3 gives num 1 and base 1, so the
                    // upper 16 bits of hb1 are used. Bits 0 to 14 print as |1| to |15| and bit 15
                    // as the relay text.
                    int base = i / 2;

                    long reg = hb[base];
                    int mask = 0xffff;
                    reg = (reg >> (num * 16)) & mask;
                    if (reg != 0) {
                        value = value + (value.isEmpty() ? "" : "\n") + "" + sensorIds[i] + ":";
                        for (int j = 0; j < 16; j++)
                            if ((reg & (1 << j)) != 0)
                                if (j == 15)
                                    value += " " + getString(R.string.relay);
                                else
                                    value += "  |" + (j + 1) + "|";
                    }
                }
                if (value.isEmpty())
                    value = getString(R.string.txt_configure_connection_box_no_assigned);
                // The row is bound to hb0 so a tap takes the hb0 branch, which edits both
                // registers.
                items.add(new RoomListItem(R.drawable.ic_device_icon_connbox_v2, getString(R.string.txt_configure_connection_box), value, "", getRoom().getRoom().findEntry("hb0")));
            }

            // Floor limit rows appear only when the thermostat is enabled and its "ext" register
            // equals 1, and each is added only if the room has that register.
            if (getRoom().getThermostat().isEnabled()) {
                Register register_ext = getRoom().getThermostat().findEntry("ext");
                if (register_ext != null && register_ext.parseIntValue(0) == 1) {
                    Register r_tmax = getRoom().getRoom().findEntry("tmax");
                    if (r_tmax != null) {
                        items.add(new RoomListItem(R.drawable.ic_icx_floorprobe, r_tmax.description, r_tmax.getDisplayWithUnit(true), "", r_tmax));
                    }
                    Register r_dtmax = getRoom().getRoom().findEntry("tmaxh");
                    if (r_dtmax != null) {
                        items.add(new RoomListItem(R.drawable.ic_icx_hysteresis, r_dtmax.description, r_dtmax.getDisplayWithUnit(true), "", r_dtmax));
                    }
                }
            }

            // As with devices, the warning item alone does not make a group.
            if (items.size() > 1) {
                advancedExpanded = adapter.addExpandableGroup(items, getString(R.string.txt_advanced_parameters), advancedExpanded != null && advancedExpanded.isExpanded());
            }
        }

        // Only root users get the remove and add buttons.
        if (MyApp.getApiConfig().isRoot()) {
            adapter.addButton(getString(R.string.txt_RemoveRoom), this::onRemoveRoomClicked);
            adapter.addButton(getString(R.string.add_device), this::onAddDeviceClicked);
        }

        // notifyDataSetChanged redraws the whole list, since every item was replaced.
        adapter.addMoreHelp(this::onRoomSettingsClicked);
        adapter.notifyDataSetChanged();
    }

    /**
     * Valid only while attached to a RoomDetailsActivity; getActivity returns null after detach,
     * and the cast would fail under any other host.
     */
    private ThermostatZone getRoom() {
        return ((RoomDetailsActivity) getActivity()).getZone();
    }

    /**
     * Static accessor giving other code the room this fragment shows.
     */
    static ThermostatZone fetchRoom(RoomSettingsFragment fragment) {
        return fragment.getRoom();
    }
}
