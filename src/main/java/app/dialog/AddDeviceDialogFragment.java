/*
 * Shows a non-cancelable dialog listing device types taken from Parcelable items in its arguments,
 * and reports the code of the tapped row, or "cancel", to whoever opened it. The static helpers
 * return preset item arrays for relays, thermostats and hubs. The factories store the title, the
 * items and either a support id or a help id, and onCreateDialog reads them back to build one row
 * per item and decide whether a help button shows. A result can reach up to three receivers: the
 * host activity as a listener, a target fragment through onActivityResult, and a fragment result
 * listener for confirmed picks.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.help.HelpLinks;
import com.teldevio.android.app.api.DeviceApi;
import com.wundasmart.app.R;

public class AddDeviceDialogFragment extends DialogFragment {

    /**
     * Called on the host activity for both outcomes: added is true for a tapped row and false for
     * Cancel, which sends the code "cancel".
     */
    public interface DeviceAddListener {
        void onDeviceAdded(boolean added, String deviceCode);
    }

    /**
     * An iconRes of 0 marks an item with no icon; its row hides both icon views.
     */
    public static class DeviceItem implements Parcelable {
        public int iconRes;
        public String code;
        public String name;
        public static final Creator<DeviceItem> CREATOR = new Creator<DeviceItem>() {

            @Override
            public DeviceItem createFromParcel(Parcel parcel) {
                return new DeviceItem(parcel);
            }

            @Override
            public DeviceItem[] newArray(int i) {
                return new DeviceItem[i];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(name);
            parcel.writeString(code);
            parcel.writeInt(iconRes);
        }

        protected DeviceItem(Parcel parcel) {
            iconRes = 0;
            name = parcel.readString();
            code = parcel.readString();
            iconRes = parcel.readInt();
        }

        public DeviceItem(int iconRes, String code, String name) {
            this.iconRes = iconRes;
            this.code = code;
            this.name = name;
        }
    }

    /**
     * When allModels is false, this returns two current models plus a "MORE" entry with no icon,
     * whose code is reported like any other. When it is true, it returns four models and no "MORE"
     * entry.
     */
    public static DeviceItem[] getRelayDevices(Context context, boolean allModels) {
        if (!allModels) {
            return new DeviceItem[]{new DeviceItem(R.drawable.ic_device_icon_relay_v2, "BP5", context.getString(R.string.device_bp5_name)), new DeviceItem(R.drawable.ic_device_icon_connbox_v2, "HB5", context.getString(R.string.device_connectionbox_v2_name)), new DeviceItem(0, "MORE", "More...")};
        } else {
            return new DeviceItem[]{new DeviceItem(R.drawable.ic_device_icon_relay_v1, "BP1", context.getString(R.string.device_bp1_name)), new DeviceItem(R.drawable.ic_device_icon_relay_v2, "BP5", context.getString(R.string.device_bp5_name)), new DeviceItem(R.drawable.ic_device_icon_connbox_v1, "HB3", context.getString(R.string.device_connectionbox_v1_name)), new DeviceItem(R.drawable.ic_device_icon_connbox_v2, "HB5", context.getString(R.string.device_connectionbox_v2_name))};
        }
    }

    /**
     * Without thermostats only the two radiator heads are listed; with them, four thermostat
     * models come first, followed by the same two heads.
     */
    public static DeviceItem[] getThermostatDevices(Context context, DeviceApi deviceApi, boolean withThermostats) {
        if (!withThermostats) {
            return new DeviceItem[]{new DeviceItem(R.drawable.ic_device_icon_radiatorhead, "TH2", context.getString(R.string.device_th2_name)), new DeviceItem(R.drawable.ic_device_icon_radiatorhead, "TH3", context.getString(R.string.device_th3_name))};
        } else {
            return new DeviceItem[]{new DeviceItem(R.drawable.ic_device_icon_thermostat_v1, "BT1", context.getString(R.string.device_bt1_name)), new DeviceItem(R.drawable.ic_device_icon_thermostat_v2, "BT5", context.getString(R.string.device_bt5_name)), new DeviceItem(R.drawable.ic_device_icon_thermostat_v3, "BT6", context.getString(R.string.device_bt6_name)), new DeviceItem(R.drawable.ic_device_icon_thermostat_v4, "BT4", context.getString(R.string.device_bt4_name)), new DeviceItem(R.drawable.ic_device_icon_radiatorhead, "TH2", context.getString(R.string.device_th2_name)), new DeviceItem(R.drawable.ic_device_icon_radiatorhead, "TH3", context.getString(R.string.device_th3_name))};
        }
    }

    /**
     * The "TRANSFER_CODE" entry is an ordinary row, so choosing it reports that string as the
     * device code.
     */
    public static DeviceItem[] getHubDevices(Context context) {
        return new DeviceItem[]{new DeviceItem(R.drawable.ic_icon_hub1_4, "HUB1.4", context.getString(R.string.device_hub14_name)), new DeviceItem(R.drawable.ic_icon_hub2_0, "HUB2.0", context.getString(R.string.device_hub20_name)), new DeviceItem(R.drawable.ic_device_icon_lormedex, "LORMEDEX", context.getString(R.string.device_lormedex_name)), new DeviceItem(R.drawable.ic_icon_transfer, "TRANSFER_CODE", context.getString(R.string.device_systemtransfer_name))};
    }

    /**
     * Rows are always built with addToDialog true, so a tap is passed on as a confirmed choice.
     */
    private void onDeviceClicked(boolean addToDialog, DeviceItem deviceItem, View view) {
        finishWithResult(addToDialog, deviceItem.code);
    }

    /**
     * onCreateDialog only wires this when supportId is positive.
     */
    private void onSupportClicked(int supportId, View view) {
        HelpLinks.openQuestionPage(getActivity(), supportId);

    }

    /**
     * The help id is present only when the dialog came from newInstanceWithHelpId.
     */
    private void onHelpClicked(View view) {
        HelpLinks.openHelp(getActivity(), getArguments().getString("com.teldevio.android.app.helpers.ARG_HELP_ID"));
    }

    /**
     * Passing false makes the target fragment receive RESULT_CANCELED and skips the fragment
     * result.
     */
    private void onCancelClicked(View view) {
        finishWithResult(false, "cancel");
    }

    /**
     * setCancelable(false) blocks back presses and outside taps, so only a row or Cancel closes
     * the dialog and a result is always delivered.
     */
    public static AddDeviceDialogFragment newInstance(Activity activity, int requestCode, int supportId, String title, DeviceItem[] items) {
        AddDeviceDialogFragment addDeviceDialogFragment = new AddDeviceDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.teldevio.android.app.helpers.ARG_TITLE", title);
        bundle.putInt("com.teldevio.android.app.helpers.ARG_SUPPORT_ID", supportId);
        bundle.putParcelableArray("com.teldevio.android.app.helpers.ARG_ITEMS", items);
        addDeviceDialogFragment.setArguments(bundle);
        addDeviceDialogFragment.setCancelable(false);
        return addDeviceDialogFragment;
    }

    public static AddDeviceDialogFragment newInstanceWithHelpId(Activity activity, int requestCode, String helpId, String title, DeviceItem[] items) {
        AddDeviceDialogFragment addDeviceDialogFragment = new AddDeviceDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.teldevio.android.app.helpers.ARG_TITLE", title);
        bundle.putString("com.teldevio.android.app.helpers.ARG_HELP_ID", helpId);
        bundle.putParcelableArray("com.teldevio.android.app.helpers.ARG_ITEMS", items);
        addDeviceDialogFragment.setArguments(bundle);
        addDeviceDialogFragment.setCancelable(false);
        return addDeviceDialogFragment;
    }

    /**
     * The target fragment and request code set here are read back in finishWithResult and passed
     * to its onActivityResult.
     */
    public static AddDeviceDialogFragment newInstanceForFragment(Fragment fragment, int requestCode, String title, DeviceItem[] items) {
        AddDeviceDialogFragment addDeviceDialogFragment = new AddDeviceDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.teldevio.android.app.helpers.ARG_TITLE", title);
        bundle.putParcelableArray("com.teldevio.android.app.helpers.ARG_ITEMS", items);
        addDeviceDialogFragment.setArguments(bundle);
        addDeviceDialogFragment.setCancelable(false);
        addDeviceDialogFragment.setTargetFragment(fragment, requestCode);
        return addDeviceDialogFragment;
    }

    // Delivers the chosen code to the activity, the target fragment and, when confirmed, the fragment result listener.
    private void finishWithResult(boolean internal, String deviceCode) {
        // The dialog is dismissed before the result goes out, so receivers act after it starts
        // closing.
        dismiss();
        Intent intent = new Intent();
        intent.putExtra("com.teldevio.android.app.dialogs.AddNewDeviceDialog", deviceCode);
        // The activity hears both outcomes through internal; the code alone distinguishes "cancel"
        // from a device.
        if (getActivity() instanceof DeviceAddListener) {
            ((DeviceAddListener) getActivity()).onDeviceAdded(internal, deviceCode);
        }
        if (getTargetFragment() != null) {
            // The intent carries the code in both cases.
            if (internal) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            } else {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
            }
        }
        if (internal) {
            Bundle bundle = new Bundle();
            bundle.putString("com.teldevio.android.app.dialogs.AddNewDeviceDialog", deviceCode);
            // Only confirmed choices reach listeners registered for this request key on the parent
            // fragment manager; the bundle holds the code under the same key as the intent extra.
            getParentFragmentManager().setFragmentResult("com.teldevio.android.app.dialogs.AddNewDeviceDialog.REQUEST_KEY_ADD_NEW_DEVICE", bundle);
        }
    }

    private void addDeviceRow(LinearLayout linearLayout, boolean addToDialog, DeviceItem deviceItem) {
        // With a null root the row is returned unattached, so it is added to the list explicitly
        // on the next line.
        View inflate = getActivity().getLayoutInflater().inflate(R.layout.item_device_add, null, true);
        linearLayout.addView(inflate);
        // INVISIBLE keeps the icon space, so the name of an item without an icon, such as "MORE",
        // stays aligned with the other rows.
        if (deviceItem.iconRes != 0) {
            ((ImageView) inflate.findViewById(R.id.img_deviceicon)).setImageResource(deviceItem.iconRes);
        } else {
            inflate.findViewById(R.id.img_plus).setVisibility(View.INVISIBLE);
            inflate.findViewById(R.id.img_deviceicon).setVisibility(View.INVISIBLE);
        }
        ((TextView) inflate.findViewById(R.id.txt_devicename)).setText(deviceItem.name);
        inflate.setOnClickListener(view -> onDeviceClicked(addToDialog, deviceItem, view));
    }

    private void addDivider(LinearLayout linearLayout) {
        View view = new View(getActivity());
        view.setBackgroundColor(-5592406);
        // Height 1 pixel draws a thin line.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        linearLayout.addView(view);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(getActivity(), R.style.MyThemeOverlayAlertDialog);
        View inflate = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_new_device, null, false);
        alertBuilder.setView(inflate);
        androidx.appcompat.app.AlertDialog create = alertBuilder.create();
        ((TextView) inflate.findViewById(R.id.txt_title)).setText(getArguments().getString("com.teldevio.android.app.helpers.ARG_TITLE"));
        LinearLayout linearLayout = inflate.findViewById(R.id.list);
        Parcelable[] parcelables = getArguments().getParcelableArray("com.teldevio.android.app.helpers.ARG_ITEMS");
        // Dividers go only between rows, so n items give n-1 dividers: for three items the order
        // is row, divider, row, divider, row.
        for (int i = 0; i < parcelables.length; i++) {
            addDeviceRow(linearLayout, true, (DeviceItem) parcelables[i]);
            if (i < parcelables.length - 1) {
                addDivider(linearLayout);
            }
        }
        // The defaults, "" and -1, make a dialog with neither argument fall through to hiding the
        // help button.
        String helpId = getArguments().getString("com.teldevio.android.app.helpers.ARG_HELP_ID", "");
        int supportId = getArguments().getInt("com.teldevio.android.app.helpers.ARG_SUPPORT_ID", -1);
        // The support id is checked first, so it wins over a help id if both are present.
        if (supportId > 0) {
            // One more divider separates the last row from the help entry.
            addDivider(linearLayout);
            inflate.findViewById(R.id.btn_more_help).setOnClickListener(view -> onSupportClicked(supportId, view));
        } else if (!helpId.isEmpty()) {
            addDivider(linearLayout);
            inflate.findViewById(R.id.btn_more_help).setOnClickListener(view -> onHelpClicked(view));
        } else {
            // GONE removes the button's space as well as hiding it.
            inflate.findViewById(R.id.btn_more_help).setVisibility(View.GONE);
        }
        inflate.findViewById(R.id.btn_cancel).setOnClickListener(view -> onCancelClicked(view));
        // The dialog has no builder buttons; Cancel and the rows work only through listeners on
        // the custom view.
        return create;
    }
}
