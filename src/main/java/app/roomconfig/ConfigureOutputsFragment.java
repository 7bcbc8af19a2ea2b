/*
 * Lists a room's outputs and thermostats and lets the user edit how outputs are assigned. updateUI
 * reads the room's zone, relays and hb0/hb1 registers and its thermostats from the shared API
 * config, then rebuilds the adapter's groups. Tapping an item opens an edit dialog, which hands a
 * RegisterBatch back through submit. submit writes it on a worker thread behind a modal wait
 * dialog and then rebuilds the list on the UI thread. A picked room image follows the same path
 * through onBackgroundSelected, savePicture and updateUI, and roomId must be read in onCreateView
 * before any of this runs.
 */
package app.roomconfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import app.dialog.AddDeviceDialogFragment;
import app.dialog.DialogUtils2;
import app.device.DeviceEntry;
import app.help.HelpLinks;
import app.help.RoomBackgroundDialog;
import app.util2.DataPointSender;
import app.util2.ItemAdapter;
import app.util2.ListItem;
import app.util2.Logger;
import app.util2.RequestSubmitter;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceInfo;
import com.teldevio.android.app.api.Register;
import com.teldevio.android.app.api.ThermostatZone;
import com.teldevio.android.app.wizard.WizardActivity;
import com.wundasmart.app.R;

import java.util.ArrayList;
import java.util.List;

public class ConfigureOutputsFragment extends Fragment implements DataPointSender, RequestSubmitter, RoomBackgroundDialog.BackgroundSelectedListener {
    /**
     * Stays -1 until onCreateView reads the arguments; getRoom turns it into a cache index.
     */
    private int roomId = -1;
    private ImageView roomImage;
    private RecyclerView outputList;
    private OutputListAdapter adapter;
    /**
     * These three arrays are reallocated on each updateUI to the current relay and wirecentre
     * counts and filled by index.
     */
    private String[] relayNames;
    private String[] inputNames;
    private String[] inputLabels;

    /**
     * Does nothing when the config or room is missing, so the list keeps whatever it showed
     * before. Otherwise it builds a first group of output rows and a second group of thermostats,
     * then adds the button and help rows.
     */
    private void updateUI() {
        Logger.debug("Fragment_2_ConfigureOutputs", "udapteUI(). Roomid: " + roomId);
        if (MyApp.getApiConfig() == null || getRoom() == null) {
            return;
        }
        int variantIcon = MyApp.appServices.getRoomVariantIcon(getRoom().getPicId());
        // A lookup result of 0 or less falls back to the icon for variant 1.
        roomImage.setImageResource(variantIcon > 0 ? variantIcon : MyApp.appServices.getRoomVariantIcon(1));
        relayNames = new String[MyApp.getApiConfig().getRelaysSize()];
        inputNames = new String[MyApp.getApiConfig().getWirecentresSize()];
        inputLabels = new String[MyApp.getApiConfig().getWirecentresSize()];

        adapter.clearItems();
        List<ListItem> list = new ArrayList<>();
        // The zone register, when present, is always the first row of the first group.
        Register mainOuts = getRoom().getRoom().findEntry("zone");
        if (mainOuts != null) {
            list.add(new OutputItem(R.drawable.ic_device_icon_lormedex, mainOuts.description, mainOuts.getDisplayWithUnit(true), mainOuts));
        }
        if (getRoom().getRoom().hasEntry("relays")) {
            Register relays = getRoom().getRoom().findEntry("relays");
            int relaysMask = relays.parseIntValue(0);
            // The relay row appears if the config has an active relay or the room's mask has any
            // bit set.
            if (MyApp.getApiConfig().hasActiveRelay() || relaysMask > 0) {
                String val = "";
                // Bit i of the relays mask marks relay i as assigned. For example, mask 5 (binary
                // 101) lists the names of relays 1 and 3, one per line.
                for (int i = 0; i <  MyApp.getApiConfig().getRelaysSize(); i++) {
                    DeviceInfo device = MyApp.getApiConfig().findDevice(MyApp.getApiConfig().getRelayStartVid() + i);
                    relayNames[i] = device.findEntry("name").getDisplayValue();
                    if (relayNames[i].isEmpty()) {
                        // An empty device name becomes the relay string plus the 1-based index,
                        // such as "Relay 2" for i = 1.
                        relayNames[i] = getString(R.string.relay) + " " + (i + 1);
                    }
                    if ((relays.parseIntValue(0) & (1 << i)) != 0) {
                        val += (val.isEmpty() ? "" : "\n");
                        val += relayNames[i];
                    }
                }
                val = val.isEmpty() ? getString(R.string.txt_relay_config_no_assigned) : val;
                list.add(new OutputItem(R.drawable.ic_device_icon_relay_v2, relays.description, val, relays));
            }
        }
        if (MyApp.getApiConfig().hasActiveWirecentre()) {
            // hb0/hb1 each hold two 16-bit masks, one per wirecentre; bit 15 stands for the relay
            long[] hbMask = {
                    getRoom().getRoom().findEntry("hb0").parseLongValue(0L),
                    getRoom().getRoom().findEntry("hb1").parseLongValue(0L)
            };
            String val = "";
            for (int i = 0; i < MyApp.getApiConfig().getWirecentresSize(); i++) {
                DeviceInfo device = MyApp.getApiConfig().findDevice(MyApp.getApiConfig().getWirecentreStartVid() + i);
                inputLabels[i] = device.name;
                inputNames[i] = device.findEntry("t").getDisplayValue();
                if (device.isEnabled()) {
                    // Wirecentres 0 and 1 read hb0 and wirecentres 2 and 3 read hb1; an odd index
                    // takes the upper 16 bits. For example, i = 3 gives (hb1 >> 16) & 0xffff.
                    // Disabled wirecentres are skipped but still get their label and name.
                    long mask = (hbMask[i / 2] >> (16 * (i % 2))) & 0xffff;
                    if (mask != 0) {
                        val += (val.isEmpty() ? "" : "\n");
                        val += inputLabels[i] + ":";
                        // Bits 0 to 14 print as 1-based terminal numbers and bit 15 prints the
                        // relay word. For example, mask 0x8005 yields "label:  |1|  |3| Relay".
                        for (int j = 0; j < 16; j++) {
                            if (((1 << j) & mask) != 0) {
                                if (j == 15) {
                                    val += " " + getString(R.string.relay);
                                } else {
                                    val += "  |" + (j + 1) + "|";
                                }
                            }
                        }
                    }

                }

            }
            val = val.isEmpty() ? getString(R.string.txt_configure_connection_box_no_assigned) : val;
            // The row carries the hb0 register so that onOutputSelected can route it by tid; hb1
            // is fetched again there.
            list.add(new OutputItem(R.drawable.ic_device_icon_connbox_v2, getString(R.string.txt_configure_connection_box), val, getRoom().getRoom().findEntry("hb0")));
        }
        adapter.addPlainGroup(list);

        list = new ArrayList<>();
        // The room's own thermostat comes first, if enabled, then each extra thermostat. These
        // rows are built from DeviceInfo, so their device field is null and taps on them are
        // ignored.
        if (getRoom().getThermostat().isEnabled()) {
            list.add(new OutputItem(getRoom().getThermostat()));
        }
        for (int i = 0; i < getRoom().thermostats.size(); i++) {
            list.add(new OutputItem(getRoom().thermostats.get(i).device));
        }

        adapter.addPlainGroup(list);
        adapter.addButton(getString(R.string.add_device), item -> openAddDevice(item));
        adapter.addMoreHelp(item -> openHelp(item));
        adapter.notifyDataSetChanged();
    }


    private ThermostatZone getRoom() {
        // roomId is 1-based and the cache is 0-based, so roomId 3 reads entry 2. Each call looks
        // the entry up again.
        return  MyApp.getApiConfig().getCacheEntry(roomId - 1);
    }


    private void openImagePicker(View view) {
        // Passing this fragment as the target routes the choice back to onBackgroundSelected; the
        // current pic value is preselected, with 0 as the parse fallback.
        RoomBackgroundDialog dialog = RoomBackgroundDialog.newInstanceForTarget(
                ConfigureOutputsFragment.this,
                getRoom().getZoneBase(),
                getRoom().getRoom().findEntry("pic").parseIntValue(0));
        dialog.show(getParentFragmentManager(), "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_2_configure_outputs, container, false);
        Bundle args = getArguments();
        // getArguments must be non-null here, or this line throws.
        roomId = args.getInt("AddNewRoomActivity.PARAM_ROOMID");
        roomImage = (ImageView) view.findViewById(R.id.img_roomvariant);

        outputList = (RecyclerView) view.findViewById(R.id.rv_deviceparamlist);
        outputList.setHasFixedSize(false);
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        outputList.setLayoutManager(lm);
        adapter = new OutputListAdapter(getActivity());
        outputList.setAdapter(adapter);
        View buttonAdd = view.findViewById(R.id.btn_add_choose_image);
        buttonAdd.setOnClickListener(v -> openImagePicker(v));

        // Runs last because updateUI needs roomImage and the adapter to exist already.
        updateUI();

        return view;
    }

    /**
     * Runs on the worker thread started by submit. The wait dialog is dismissed on both success
     * and failure, and the refresh is posted only while the fragment still has an activity.
     */
    private void applyDeviceChanges(DeviceApi.RegisterBatch batch, AlertDialog dialog) {
        try {
            MyApp.getApiConfig().setRegisters(batch);
            dialog.dismiss();
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> updateUI());
            }
        } catch (Exception e) {
            dialog.dismiss();
            e.printStackTrace();
            showError(e);
        }

    }


    /**
     * Writes the pic register for the room's zone base. It then reloads the cached room so getRoom
     * sees the new picture before the UI rebuild. Failures are only printed.
     */
    private void savePicture(int p) {
        try {
            MyApp.getApiConfig().setRegisterValue(getRoom().getZoneBase(), "pic", "" + p);
             getRoom().loadFrom(MyApp.getApiConfig());
             if (getActivity() != null) {
                 getActivity().runOnUiThread(() -> updateUI());
             }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs an attached activity, since getActivity is dereferenced without a check.
     */
    protected void showMessageOnUi(String s) {
        getActivity().runOnUiThread(() -> showAlertDialog(s));
    }

    /**
     * The device register decides what a tap does; the DeviceInfo constructor leaves subtitle and
     * device null.
     */
    public class OutputItem extends ListItem {
        public int iconRes;
        public String title;
        public String subtitle;
        public Register device;

        public OutputItem(int iconRes, String title, String subtitle, Register r) {
            this.iconRes = iconRes;
            this.title = title;
            this.subtitle = subtitle;
            this.device = r;
        }

        public OutputItem(DeviceInfo deviceInfo) {
            this.iconRes = MyApp.appServices.getDeviceIcon(deviceInfo);
            this.title = deviceInfo.getDisplayName();
        }
    }

    public class OutputListAdapter extends ItemAdapter {

        public OutputListAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder createGroupViewHolder(View view) {
            return new OutputViewHolder(view);
        }

        @Override
        public void bindGroupViewHolder(ListItem listItem, RecyclerView.ViewHolder viewHolder) {
            OutputViewHolder holder = (OutputViewHolder) viewHolder;
            // Every row in the adapter's groups is an OutputItem, so this cast holds for items
            // built in updateUI.
            OutputItem item = (OutputItem) listItem;
            holder.iconView.setImageResource(item.iconRes);
            holder.nameView.setText(item.title);
            holder.valueView.setText(item.subtitle);
        }

        @Override
        public void onGroupClicked(ListItem item) {
            onOutputSelected((OutputItem) item);
        }

        public class OutputViewHolder extends ItemAdapter.BaseViewHolder {
            ImageView iconView;
            TextView nameView;
            TextView valueView;

            /**
             * The item layout is inflated into the base holder's contentContainer rather than
             * replacing the row view.
             */
            public OutputViewHolder(View itemView) {
                super(itemView);
                View view = LayoutInflater.from(ConfigureOutputsFragment.this.getContext()).inflate(R.layout.fragment_2_configure_outputs_item, contentContainer, false);
                contentContainer.addView(view);
                iconView = (ImageView) view.findViewById(R.id.img_deviceicon);
                nameView = (TextView) view.findViewById(R.id.txt_Name);
                valueView = (TextView) view.findViewById(R.id.txt_Value);
            }
        }
    }

    /**
     * The OK button needs no action beyond the dialog's own dismissal.
     */
    private static void onDialogClick(DialogInterface dialog, int which) {
    }

    private void openAddDevice(ListItem item) {
        // Request code 1 is matched in onActivityResult. The boolean flag is true when the room's
        // own thermostat is not enabled.
        AddDeviceDialogFragment dialog = AddDeviceDialogFragment.newInstanceForFragment(
                this,
                1,
                getString(R.string.add_device),
                AddDeviceDialogFragment.getThermostatDevices(getActivity(), MyApp.getApiConfig(), !getRoom().getThermostat().isEnabled()
                ));
        dialog.show(getParentFragmentManager(), "");
    }

    private void openHelp(ListItem item) {
        HelpLinks.openHelp(getActivity(), "HELP_RoomAdd_Config");
    }

    /**
     * Rows without a register, a detached fragment or a non-root config all end here with no
     * action. Otherwise the register's tid picks the editor dialog.
     */
    private void onOutputSelected(OutputItem item) {
        if (item.device == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (!MyApp.getApiConfig().isRoot()) {
            return;
        }
        if (item.device.tid.equals("relays")) {
            DialogUtils2.showDeviceChoiceDialog(getActivity(), item.device, this);
        } else if (item.device.tid.equals("hb0")) {
            DialogUtils2.showConfigureConnectionDialog(getActivity(), getRoom().getRoom().findEntry("hb0"), getRoom().getRoom().findEntry("hb1"), this);
        } else if (item.device.tid.equals("zone")) {
            // number of selectable outputs depends on the hub switch channel setup
            int maxOutput = 1;
            int hsChannels = MyApp.getApiConfig().getRegister( 0, "hs_channel").parseIntValue(0);
            int hsCh4Config = MyApp.getApiConfig().getRegister(0, "hs_ch4_config").parseIntValue(0);
            // Maps the hub's channel setup to a limit: 0 or 1 channel gives 1 and 2 gives 2. With
            // 3, ch4 config 1 gives 3 and config 0 gives 4. Any other combination keeps 1.
            switch (hsChannels) {
                case 0:
                case 1:
                    maxOutput = 1;
                    break;
                case 2:
                    maxOutput = 2;
                    break;
                case 3:
                    if (hsCh4Config == 1) {
                        maxOutput = 3;
                    } else if (hsCh4Config == 0) {
                        maxOutput = 4;
                    }
                    break;
            }
            DialogUtils2.showBitSelectDialog(getActivity(), item.device, maxOutput, this);
        } else {
            // Registers with no editor only show their description and value.
            Toast.makeText(getActivity(), "Item: " + item.device.description + " / " + item.device.getDisplayWithUnit(true), Toast.LENGTH_SHORT).show();
        }
    }


    private void showAlertDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        // This second title replaces the app name, so the dialog shows the room name.
        builder.setTitle(getRoom().getName());
        builder.setMessage(msg).setCancelable(true).setPositiveButton(getString(android.R.string.ok),
                (dialog, which) -> onDialogClick(dialog, which));
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void submit(DeviceApi.RegisterBatch batch) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.PleaseWait));
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
        new Thread(() -> applyDeviceChanges(batch, alert)).start();
    }

    @Override
    public void sendDataPoint(int profileId, String controllerId, String deviceId) {
        // Wraps a single value into a batch so it takes the same submit path.
        DeviceApi.RegisterBatch batch = new DeviceApi.RegisterBatch();
        batch.add(profileId, controllerId, deviceId);
        submit(batch);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 comes from the add-device dialog and starts the wizard for the chosen type with
        // request code 2. Code 2 is the wizard returning, which triggers a refresh.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                WizardActivity.startWizardForRoom(
                        this,
                        WizardActivity.getSchemaIdForType(data.getStringExtra("com.teldevio.android.app.dialogs.AddNewDeviceDialog")),
                        getRoom().getRoomId(),
                        2
                );
            } else if (requestCode == 2) {
                updateUI();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * ApiException supplies a localized text and any other exception its own message. The dialog
     * is posted to the UI thread, and nothing is shown if the fragment is detached.
     */
    private void showError(Exception e) {
        Activity activity = getActivity();
        if (activity != null) {
            final String msg;
            if (e instanceof ApiException) {
                msg = ((ApiException) e).localize(activity);
            } else {
                msg = e.getLocalizedMessage();
            }
            activity.runOnUiThread(() -> showErrorMessage(msg));
        }
    }

    private void showErrorMessage(String message) {
       showMessageOnUi(message);
    }

    @Override
    public void onBackgroundSelected(int picId) {
        // Saving runs off the main thread because it writes to the device config.
        new Thread(() -> savePicture(picId)).start();
    }

}
