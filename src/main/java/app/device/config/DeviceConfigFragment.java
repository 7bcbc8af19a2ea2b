/*
 * Shows one device's parameters as a scrolling list with a header card and a footer, and lets the
 * user edit the writable ones. The host activity must be a DeviceConfigActivity, because
 * getDevice() casts to it and every device lookup goes through the DeviceApi it returns, keyed by
 * the deviceId read from the arguments in onCreateView. updateUi() rebuilds the adapter's
 * ParamItem rows from the device's registers according to its type and model. It runs on creation,
 * on each update broadcast received between onResume and onPause, and after each successful write.
 * A row click goes through onValueClick to a choice dialog, a text dialog or an edit sheet, and
 * chosen values reach sendDataPoint, which writes the register in a background progress task and
 * then refreshes the list.
 */
package app.device.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.AccessMode;
import app.device.SignalThresholds;
import dialogs.ParamEditSheet;
import app.dialog.DialogUtils2;
import app.help.HelpLinks;
import app.util2.DataPointSender;
import app.util2.Logger;
import app.util2.StringUtils;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceInfo;
import com.teldevio.android.app.api.Register;
import com.teldevio.android.app.devicelist.DeviceConfigActivity;
import com.teldevio.android.app.rooms.RoomDetailsActivity;
import com.teldevio.android.app.wizard.WizardActivity;
import com.wundasmart.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements DataPointSender so that dialogs handed this fragment, such as the enum choice dialog,
 * can send values back through sendDataPoint.
 */
public class DeviceConfigFragment extends Fragment implements DataPointSender {
    private static final String TAG = "Fragment_DeviceConfig";

    /**
     * Argument key read by goToRoom with getBoolean, so when the argument is missing the
     * go-to-room button does nothing.
     */
    public static final String PARAM_GO_TO_ROOM_ENABLE = "com.teldevio.android.app.devicelist.Fragment_DeviceConfig.PARAM_GO_TO_ROOM_ENABLE";

    private RecyclerView recyclerView;
    private DeviceParamAdapter adapter;
    /**
     * Set from the fragment arguments in onCreateView (-1 when absent) and passed to findDevice by
     * every lookup of this device's entry.
     */
    private int deviceId = 0;
    /**
     * Set from the arguments: 0 makes the footer button remove the device, and any other value
     * makes it finish the activity.
     */
    private int buttonMode = 0;
    /**
     * Stays -1 until updateUi copies the device's sensor id; goToRoom only navigates when it is
     * zero or more.
     */
    private int roomId = -1;

    /**
     * This is used to display the single parameter view
     */
    public class ParamItem {
        Register apiParam = null;
        String value;
        String label;
        /**
         * Stays none for rows built with the label/value constructor, so those rows never show the
         * edit icon.
         */
        AccessMode accessType = AccessMode.none;
        /**
         * -1 means no icon; onBindViewHolder shows the image only when this is greater than zero,
         * and otherwise shows the value text.
         */
        int iconRes = -1;

        /**
         * Works out the access mode from the device's current access level, takes the label from
         * the register description, and takes the value from its display text with unit.
         */
        public ParamItem(Register param) {
            apiParam = param;
            accessType = param.buildPrivilege(getDevice().getAccessLevel());
            label = apiParam.description;
            value = apiParam.getDisplayWithUnit(true);
        }

        /**
         * Same as the single-argument constructor, but the given drawable replaces the value text
         * in the row.
         */
        public ParamItem(Register param, int iconRes) {
            apiParam = param;
            accessType = param.buildPrivilege(getDevice().getAccessLevel());
            label = apiParam.description;
            value = apiParam.getDisplayWithUnit(true);
            this.iconRes = iconRes;
        }

        /**
         * Shows a toggle image instead of a text value, with the on or off drawable chosen by
         * enabled.
         */
        public ParamItem(Register param, boolean enabled) {
            apiParam = param;
            accessType = param.buildPrivilege(getDevice().getAccessLevel());
            label = apiParam.description;
            value = apiParam.getDisplayWithUnit(true);
            if (enabled)
                this.iconRes = R.drawable.ic_toogle_button_on;
            else
                this.iconRes = R.drawable.ic_toogle_button_off;
        }

        /**
         * Row with a label and value chosen by the caller; access stays none, but a click still
         * reaches onValueClick with this register.
         */
        public ParamItem(Register param, String label, String value) {
            this.apiParam = param;
            this.label = label;
            this.value = value;
        }
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so all
     * configuration comes from the arguments bundle.
     */
    public DeviceConfigFragment() {

    }

    /*
        this is the device adapter to display paramter list of the virtual device
     */
    class DeviceParamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Holds ParamItem objects only; adapter positions are offset by one from these indexes
         * because position 0 is the header.
         */
        private ArrayList items = new ArrayList<ParamItem>();

        /* Item click listener */
        private void onParamClick(ParamItem item, View v) {
            DeviceConfigFragment.this.onValueClick(item);
        }

        /* Header and footer action handlers */
        private void onGoToRoomButtonClick(View v) {
            goToRoom();
        }

        /**
         * In mode 0 this asks before removing the device; confirmRemoveDevice ignores a null
         * device, so a device that can no longer be found does nothing.
         */
        private void onRemoveButtonClick(View v) {
            if (buttonMode == 0) {
                confirmRemoveDevice(getDevice().findDevice(deviceId));
            } else {
                getActivity().finish();
            }
        }

        private void onHelpClick(View v) {
            HelpLinks.openHelp(getActivity(), "HELP_SystemSettings_DeviceList_Device");
        }

        /* Viewholder Pattern*/
        protected class HeaderViewHolder extends RecyclerView.ViewHolder {
            ImageView deviceImage;
            TextView typeText;
            TextView nameText;
            TextView locationText;

            public HeaderViewHolder(View view) {
                super(view);
                // Tapping anywhere on the header card opens the wizard for this device.
                view.findViewById(R.id.ccView).setOnClickListener(this::onCardClick);
                deviceImage = view.findViewById(R.id.vdc_DeviceImage);
                typeText = view.findViewById(R.id.txt_DeviceType);
                nameText = view.findViewById(R.id.txt_DeviceName);
                locationText = view.findViewById(R.id.txt_DeviceLocation);
            }

            private void onCardClick(View v) {
                openWizard();
            }

        }

        protected class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(View view) {
                super(view);
            }

        }

        /**
         * Each holder builds its four corner shapes once, and onBindViewHolder picks one per bind
         * from the row's place in the list.
         */
        public class ParamViewHolder extends RecyclerView.ViewHolder {
            View root;
            TextView nameText;
            TextView valueText;
            MaterialCardView card;
            View divider;
            ImageView valueImage;

            ImageView editIcon;
            ShapeAppearanceModel bottomCornersShape;
            ShapeAppearanceModel squareShape;
            ShapeAppearanceModel topCornersShape;
            ShapeAppearanceModel allCornersShape;

            public ParamViewHolder(View view) {
                super(view);
                root = view;
                nameText = view.findViewById(R.id.param_name);
                valueText = view.findViewById(R.id.param_value);
                card = (MaterialCardView) view.findViewById(R.id.cardview);
                divider = view.findViewById(R.id.line);
                valueImage = view.findViewById(R.id.param_value_img);
                editIcon = view.findViewById(R.id.param_edit);

                // Squares the bottom corners and rounds the top ones with the shared radius
                // dimension; used for the first parameter row.
                bottomCornersShape = ShapeAppearanceModel.builder()
                        .setBottomLeftCornerSize(0.0F)
                        .setBottomRightCornerSize(0.0F)
                        .setTopLeftCornerSize(getResources().getDimension(R.dimen.wunda_round))
                        .setTopRightCornerSize(getResources().getDimension(R.dimen.wunda_round))
                        .build();

                // No rounded corners; used for rows between the first and the last.
                squareShape = ShapeAppearanceModel.builder()
                        .setBottomLeftCornerSize(0.0F)
                        .setBottomRightCornerSize(0.0F)
                        .setTopLeftCornerSize(0.0F)
                        .setTopRightCornerSize(0.0F)
                        .build();

                // Squares the top corners and rounds the bottom ones; used for the last parameter
                // row.
                topCornersShape = ShapeAppearanceModel.builder()
                        .setBottomLeftCornerSize(getResources().getDimension(R.dimen.wunda_round))
                        .setBottomRightCornerSize(getResources().getDimension(R.dimen.wunda_round))
                        .setTopLeftCornerSize(0.0F)
                        .setTopRightCornerSize(0.0F)
                        .build();

                // Rounds every corner; used when the list holds exactly one parameter row.
                allCornersShape = ShapeAppearanceModel.builder()
                        .setBottomLeftCornerSize(getResources().getDimension(R.dimen.wunda_round))
                        .setBottomRightCornerSize(getResources().getDimension(R.dimen.wunda_round))
                        .setTopLeftCornerSize(getResources().getDimension(R.dimen.wunda_round))
                        .setTopRightCornerSize(getResources().getDimension(R.dimen.wunda_round))
                        .build();

            }

        }

        public void addItem(ParamItem param) {
            items.add(param);
        }

        public void clearItems() {
            items.clear();
        }

        @Override
        public int getItemCount() {
            // Adds one header and one footer, so an empty list still has a count of 2, with the
            // header at 0 and the footer at 1.
            return items.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the header at position 0, type 3 the footer at the last position, and type
            // 2 a parameter row; with 3 items the count is 5, so positions 1–3 are rows and 4 is
            // the footer.
            if (position == 0) {
                return 1;
            } else {
                if (position == (getItemCount() - 1)) {
                    return 3;
                }
                return 2;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                // Binding the header is skipped while getDevice() returns null or lacks the
                // device, so the header views keep whatever they last showed.
                if (getDevice() != null && getDevice().findDevice(deviceId) != null)
                {
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                    DeviceInfo device = getDevice().findDevice(deviceId);
                    // The header icon comes from the app services for this device, and the type
                    // line from the display value of its "t" entry.
                    headerViewHolder.deviceImage.setImageResource(MyApp.appServices.getDeviceIcon(device));
                    headerViewHolder.typeText.setText(device.findEntry("t").getDisplayValue());

                    // The header text depends on the device type: the sensor and th types wrap the
                    // device name in the in_room string, the pk types leave the location empty,
                    // and unknown types show the raw type and name.
                    if (device.type.equals("bero.sensor"))
                    {
                        headerViewHolder.nameText.setText(getString(R.string.dev_name_bt));
                        headerViewHolder.locationText.setText(getString(R.string.in_room, device.name));
                    }
                    else if (device.type.equals("bero.th"))
                    {
                        headerViewHolder.nameText.setText(getString(R.string.dev_name_th));
                        headerViewHolder.locationText.setText(getString(R.string.in_room, device.name));
                    }
                    else if (device.type.equals("bero.pk.ch"))
                    {
                        headerViewHolder.nameText.setText(getString(R.string.dev_name_pkh));
                        headerViewHolder.locationText.setText("");
                    }
                    else if (device.type.equals("bero.pk.hw"))
                    {
                        headerViewHolder.nameText.setText(getString(R.string.dev_name_pkw));
                        headerViewHolder.locationText.setText("");
                    }
                    else if (device.type.equals("bero.hb"))
                    {
                        headerViewHolder.nameText.setText(getString(R.string.dev_name_hb));
                        headerViewHolder.locationText.setText(device.name);
                    }
                    else
                    {
                        // fallback
                        headerViewHolder.nameText.setText(device.type);
                        headerViewHolder.locationText.setText(device.name);
                    }
                }

            } else {
                if (holder instanceof ParamViewHolder) {
                    // Subtracts one for the header to get the index into items.
                    ParamItem item = (ParamItem) items.get(position - 1);
                    ParamViewHolder paramViewHolder = (ParamViewHolder) holder;
                    ((ParamViewHolder) holder).root.setOnClickListener(v -> onParamClick(item, v));
                    // The first row hides its divider; later rows show one above them.
                    paramViewHolder.divider.setVisibility(position == 1 ? View.INVISIBLE : View.VISIBLE);

                    // Example with 3 items (count 5): position 1 gets the top-rounded
                    // bottomCornersShape, position 3, equal to count minus 2, gets the
                    // bottom-rounded topCornersShape, and position 2 is square.
                    if (items.size() == 1) {
                        paramViewHolder.card.setShapeAppearanceModel(paramViewHolder.allCornersShape);
                    } else {
                        if ((position - 1) == 0) {
                            paramViewHolder.card.setShapeAppearanceModel(paramViewHolder.bottomCornersShape);
                        } else if (position == (getItemCount() - 2)) {
                            paramViewHolder.card.setShapeAppearanceModel(paramViewHolder.topCornersShape);
                        } else {
                            paramViewHolder.card.setShapeAppearanceModel(paramViewHolder.squareShape);
                        }
                    }

                    // The pencil icon appears only for write access; rows built with the
                    // label/value constructor never show it.
                    paramViewHolder.editIcon.setVisibility(item.accessType == AccessMode.write ? View.VISIBLE : View.GONE);
                    paramViewHolder.nameText.setText(item.label);
                    // Both views get an explicit visibility on every bind, because a recycled
                    // holder may last have shown the other one.
                    if (item.iconRes > 0) {
                        paramViewHolder.valueImage.setImageResource(item.iconRes);
                        paramViewHolder.valueImage.setVisibility(View.VISIBLE);
                        paramViewHolder.valueText.setVisibility(View.GONE);
                    } else {
                        paramViewHolder.valueText.setText(item.value);
                        paramViewHolder.valueText.setVisibility(View.VISIBLE);
                        paramViewHolder.valueImage.setVisibility(View.GONE);
                    }
                }

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The go-to-room button is wired once, when the header is inflated.
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_vdevice_config_header, parent, false);
                view.findViewById(R.id.btn_GoToRoom).setOnClickListener(v -> onGoToRoomButtonClick(v));
                return new HeaderViewHolder(view);
            } else {
                if (viewType == 3) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_vdevice_config_footer, parent, false);
                    // In mode 0 the remove button shows only for admin accounts; in other modes it
                    // keeps the layout's visibility and finishes the activity when tapped.
                    if (buttonMode == 0)
                        view.findViewById(R.id.btn_DeviceRemove).setVisibility(MyApp.getApiConfig().isAdmin() ? View.VISIBLE : View.GONE);
                    view.findViewById(R.id.btn_DeviceRemove).setOnClickListener(v -> onRemoveButtonClick(v));
                    view.findViewById(R.id.view_MoreHelp).setOnClickListener(v -> onHelpClick(v));
                    return new FooterViewHolder(view);
                } else {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_config, parent, false);
                    return new ParamViewHolder(view);
                }
            }
        }

    }

    /**
     * Refreshes the parameter list when an update broadcast is received
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        // Registered in onResume and unregistered in onPause, so the list refreshes on broadcasts
        // only while the fragment is resumed.
        @Override
        public void onReceive(Context ctx, Intent i) {
            updateUi();
        }
    };

    private void openWizard() {
        // Does nothing while there is no DeviceApi or the device id is not found.
        if ((getDevice() != null) && (getDevice().findDevice(deviceId) != null)) {
            WizardActivity.startVideoWizard(getActivity(), getDevice().findDevice(deviceId));
        }
    }

    private void goToRoom() {
        Logger.debug(TAG, "goToRoom: "+roomId);
        // Navigation needs both the argument flag and a roomId of zero or more; the intent carries
        // the DeviceApi's own id as "DeviceId" and the room as "RoomId".
        if (getArguments().getBoolean(PARAM_GO_TO_ROOM_ENABLE)) {
            if (roomId >= 0) {
                Intent i = new Intent(getActivity(), RoomDetailsActivity.class);
                i.putExtra("DeviceId", getDevice().getDeviceId());
                i.putExtra("RoomId", roomId);
                startActivity(i);
            }
        }
    }

    /* additional dispatcher method for DownForce*/
    private void applyDownforce(ParamItem item, DialogUtils2.MultiSelectItem selectItem) {
                    // The selected id is the chosen step 1–6 as a string; it is parsed, passed
                    // through SignalThresholds.thresholdOf, and sent as a decimal string to the
                    // register's parent number and tid, while bucketOf maps the stored value back
                    // to a step for display.
                    Register reg = item.apiParam;
                    sendDataPoint(reg.parent.number, reg.tid, Integer.toString(SignalThresholds.thresholdOf(Integer.parseInt(selectItem.id))));
    }

    private void applyTextValue(ParamItem item, String text) {
        Register reg = item.apiParam;
        // The entered text is cut to 32 characters by StringUtils.truncate before it is written.
        sendDataPoint(reg.parent.number, reg.tid, StringUtils.truncate(text, 32));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.activity_vdevice_config, container, false);
        // Missing arguments give -1, so findDevice is asked for that id.
        final int deviceId = getArguments().getInt("com.teldevio.android.app.room.hbconfig.VID", -1); // virtual device id
        this.deviceId = deviceId;
        // Defaults to 0, the remove mode, when the argument is absent.
        final int buttonMode = getArguments().getInt("com.teldevio.android.app.devicelist.Fragment_DeviceConfig.BUTTON_MODE", 0); // navigate 0 = remove 1 = back
        this.buttonMode = buttonMode;

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_deviceparamlist);
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(lm);

        adapter = new DeviceParamAdapter();
        recyclerView.setAdapter(adapter);

        // Fills the list before the view is returned; if the device cannot be found, only the
        // header and footer are shown.
        updateUi();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters only while attached, mirroring the registration in onResume.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(updateReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        // The single broadcast action that triggers updateUi.
        intentFilter.addAction("com.wundasmart.app.INTENT_UPDATE");
        if (getActivity() != null) {
            getActivity().registerReceiver(updateReceiver, intentFilter);
        }
    }

    private void updateUi() {
        // Returns without touching the adapter when there is no DeviceApi or no matching device,
        // so the rows shown last stay on screen.
        if (getDevice() == null)
            return;
        Logger.debug(TAG, "updateUI();");
        final int updateId = deviceId;
        final DeviceInfo mDevice = getDevice().findDevice(updateId);
        if (mDevice == null)
            return;

        // Stores the device's sensor id, which goToRoom sends as the room id.
        roomId = mDevice.getSensorId();
        // The model string from the "t" entry; it decides which model-specific rows are added
        // below.
        String mType = mDevice.findEntry("t").getDisplayValue();

        // create display entries
        adapter.clearItems();

        // standard config fields
        adapter.addItem(new ParamItem(mDevice.findEntry("v")));
        // Row order is the "v" entry, then the signal row with its bar icon, then a battery row
        // for the sensor and th types, then the rows for the device type.
        Register sig = mDevice.findEntry("sig");
        adapter.addItem(new ParamItem(sig, signalIcon(sig)));
        // Only the sensor and th types get a battery row, shown as an icon picked by batteryIcon.
        if (mDevice.type.equals("bero.sensor") || mDevice.type.equals("bero.th")) {
            Register bat = mDevice.findEntry("bat");
            adapter.addItem(new ParamItem(bat, batteryIcon(bat)));
        }

        // The two pk types show only their name beyond the standard rows.
        if (mDevice.type.equals("bero.pk.ch")) {
            // name
            adapter.addItem(new ParamItem(mDevice.findEntry("name")));
        } else if (mDevice.type.equals("bero.pk.hw")) {
            // name
            adapter.addItem(new ParamItem(mDevice.findEntry("name")));
        } else if (mDevice.type.equals("bero.sensor")) {
            //just read out sensor data
            if (mType.equals("BT4") || mType.equals("BT5") || mType.equals("BT5V3") || mType.equals("BT6")) {
                // For the models BT4, BT5, BT5V3 and BT6, the "ext" entry is shown as a toggle, on
                // only when parseIntValue(0) gives 1; when it is on, a "temp_ext" row follows.
                Register ext = mDevice.findEntry("ext");
                boolean extOn = false;
                if (ext.parseIntValue(0) == 1)
                    extOn = true;
                adapter.addItem(new ParamItem(ext, extOn));
                if (extOn)
                    adapter.addItem(new ParamItem(mDevice.findEntry("temp_ext")));
            }
            // Every sensor model shows temperature and humidity after any external-sensor rows.
            adapter.addItem(new ParamItem(mDevice.findEntry("temp")));
            adapter.addItem(new ParamItem(mDevice.findEntry("rh")));
        } else if (mDevice.type.equals("bero.th")) {
            Register vpos_min = mDevice.findEntry("vpos_min");
            // Shown with the label/value constructor, so the value is the bucketOf step rather
            // than the raw register value; clicks still open the 1–6 choice dialog when access is
            // write.
            adapter.addItem(new ParamItem(vpos_min, getString(R.string.downforce), "" + SignalThresholds.bucketOf(vpos_min.parseIntValue(0))));
        } else if (mDevice.type.equals("bero.hb")) {
            // name
            adapter.addItem(new ParamItem(mDevice.findEntry("name")));

            // Only models HB3 and HB6V add the eight "4d" rows, in this fixed order.
            if (mType.equals("HB3") || mType.equals("HB6V")) {
                // 4d parameter
                adapter.addItem(new ParamItem(mDevice.findEntry("4d_en")));
                adapter.addItem(new ParamItem(mDevice.findEntry("4d_time")));
                adapter.addItem(new ParamItem(mDevice.findEntry("4d_hist")));
                adapter.addItem(new ParamItem(mDevice.findEntry("4d_p")));
                adapter.addItem(new ParamItem(mDevice.findEntry("4d_i")));
                adapter.addItem(new ParamItem(mDevice.findEntry("4d_mpos")));
                adapter.addItem(new ParamItem(mDevice.findEntry("4d_temp")));
                adapter.addItem(new ParamItem(mDevice.findEntry("4d_pos")));
            } else {
                if (MyApp.getApiClient().isDemo()) {
                    mType.equals("HB5");
                }
            }

        }

        // The whole list was rebuilt, so the adapter is told that every position may have changed.
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation with the device name; on yes, a progress task unbinds the device's
     * slot, syncs values and clears the cache store in that order, and onSuccess finishes the
     * activity only if the fragment is still attached.
     */
    private void confirmRemoveDevice(DeviceInfo device) {
        if (device == null)
            return;
        DialogUtils2.showYesNoDialogFull(getActivity(), getString(R.string.txt_remove_rf_device),
                getString(R.string.txt_are_you_sure_you_want_to_remove_device, device.name),
                getString(android.R.string.cancel),
                getString(R.string.erase),
                new DialogUtils2.YesNoCallback() {
                    @Override
                    public void onPositive() {
                        DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {
                            @Override
                            public void execute() throws ApiException {
                                getDevice().unbindSlot(device.number);
                                getDevice().syncValues(true);
                                // clear cached value for this device
                                getDevice().getCacheStore().clear(getActivity());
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
                });

    }

    @Override
    public void sendDataPoint(final int index, final String paramName, final String value) {
        // index is the register's parent number and paramName its tid; the write runs in a
        // background task with a progress dialog, and on success the list is rebuilt only while
        // the fragment is still attached.
        DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {

            @Override
            public void execute() throws ApiException {
                getDevice().setRegisterValue(index, paramName, value);
            }

            @Override
            public void onSuccess() {
                // trigger fragment to update view
                if (getActivity() != null)
                    updateUi();
            }
        });
    }

    /**
     * The thresholds are exclusive: 65 passes > 60 and gives ic_battery_75, 71 gives
     * ic_battery_100, and 30 fails every test and gives ic_battery_0.
     */
    public int batteryIcon(Register param) {
        int batVal = param.parseIntValue(0);
        if (batVal > 70) {
            return R.drawable.ic_battery_100;
        }
        if (batVal > 60)
            return R.drawable.ic_battery_75;
        if (batVal > 50)
            return R.drawable.ic_battery_50;
        if (batVal > 30)
            return R.drawable.ic_battery_25;
        return R.drawable.ic_battery_0;
    }

    /**
     * 80 gives three bars, 50 gives two, and 40, which is not above 40, gives one.
     */
    public int signalIcon(Register param) {
        int sigVal = param.parseIntValue(0);
        if (sigVal > 75) {
            return R.drawable.ic_radiosignal3;
        }
        if (sigVal > 40) {
            return R.drawable.ic_radiosignal2;
        } else {
            return R.drawable.ic_radiosignal1;
        }
    }

    public DeviceApi getDevice() {
        // Throws if the fragment is detached or hosted by any activity other than
        // DeviceConfigActivity.
        return ((DeviceConfigActivity) getActivity()).getDevice();
    }

    /**
     * Access is worked out again on every click from the current access level instead of read from
     * item.accessType, so rows built with the label/value constructor can still be edited; clicks
     * on rows with no register or without write access are ignored.
     */
    public void onValueClick(ParamItem item) {
        Register reg = item.apiParam;
        if (reg == null)
            return;

        AccessMode newAccess = reg.buildPrivilege(getDevice().getAccessLevel());
        if (newAccess != AccessMode.write) {
            return;
        }

        if (item.apiParam.tid.equals("vpos_min")) {
            // this is the downforce parameter. It allows a choice from 1..6

            int vpos = SignalThresholds.bucketOf(item.apiParam.parseIntValue(0));
            // Offers steps 1–6 with the current bucketOf step preselected; a value outside 1–6
            // leaves nothing selected.
            List<DialogUtils2.MultiSelectItem> items = new ArrayList<DialogUtils2.MultiSelectItem>();
            for (int i = 1; i <= 6; i++) {
                items.add(new DialogUtils2.MultiSelectItem(Integer.toString(i), i == vpos, Integer.toString(i)));
            }

            DialogUtils2.showSingleChoiceDialog(getActivity(), getString(R.string.downforce), null,
                    getString(R.string.cancel), getString(R.string.action_save),
                    items, selectItem -> applyDownforce(item, selectItem));
        } else {
            /* switch the ui dialog configuration */
            if (item.apiParam.getType().equals("enum")) {
                // Enum registers use the device choice dialog, which gets this fragment as its
                // DataPointSender.
                DialogUtils2.showSingleDeviceChoice(getActivity(), item.apiParam, this);
            } else {
                if (item.apiParam.getType().equals("text")) {
                    // Text registers open an edit dialog prefilled with the current display value,
                    // and the result goes through applyTextValue.
                    DialogUtils2.showEditTextDialog(getActivity(), reg.description, reg.description, reg.getDisplayValue(), getString(R.string.cancel), getString(R.string.ok),
                            text -> applyTextValue(item, text));
                } else {
                    // Every other type opens the edit sheet with the register's parent number,
                    // tid, unit, current value, min, max and step, each parsed with 0 as its
                    // fallback, and shows it through the child fragment manager.
                    ParamEditSheet.newInstance(reg.description, reg.parent.number, reg.tid, reg.unit, reg.parseFloatValue(0F), item.apiParam.parseValueMin(0F), item.apiParam.parseValueMax(0F), item.apiParam.parseValueStep(0F))
                            .show(getChildFragmentManager(), "");
                }
            }
        }
    }

}
