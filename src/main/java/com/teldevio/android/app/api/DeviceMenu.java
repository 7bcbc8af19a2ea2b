/*
 * Provides the device-specific behaviour the app's activities call into. It builds the drawer
 * menus for the device screen and the device list, maps device types, subtypes, room variants and
 * system icons to resource IDs, and picks the fragment for each menu page. It also runs per-device
 * actions (rename, remove, replace hub, firmware recovery) through dialogs. The list screen calls
 * onListStart to fill its drawer, onListRefresh to queue a promotion check and register
 * promotionReceiver, and onListEnd to unregister it. promotionsButton is shared between
 * onListStart, the receiver and onListRefresh, and refresh works on the presenter that setDevice
 * stores in devices.
 */
package com.teldevio.android.app.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.dialog.DialogUtils2;

import app.device.ApiBase;
import app.device.ApiClient;
import app.device.DeviceItem;
import app.device.UserPrivilege;

import app.help.HelpLinks;
import app.help.OpenThermStatus;

import app.lormedex.BoostSwitchFragment;
import app.lormedex.LormeDexFragment;

import app.location.LocationMainFragment;

import app.room.HomeFragment;

import app.ui.device.BoilerFragment;
import app.ui.device.OpenThermFragment;

import app.ui.systemplan.SystemPlanFragment;

import app.util2.Logger;
import app.util2.StringUtils;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.DeviceListActivity;
import com.teldevio.android.app.InfoActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.activities.AccountActivity;
import com.teldevio.android.app.activities.LormeDexFirmwareRecovery;
import com.teldevio.android.app.gcm.GCMActivity;
import com.teldevio.android.app.hotwater.HotWaterDetailsActivity;
import com.teldevio.android.app.promotions.CheckPromotionWorker;
import com.teldevio.android.app.setup.SetupNewDeviceActivity;
import com.teldevio.android.app.wizard.WizardActivity;
import com.wundasmart.app.R;

import app.version.FirmwareVersion;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import promotion.PromotionStatus;

import settings.SettingsFragment;

import efficiency.EfficiencyReportFragment;

public class DeviceMenu extends ApiBase {

    /**
     * Created in onListStart and null until then, which is why both the receiver and onListRefresh
     * check it before changing its visibility.
     */
    private Button promotionsButton;

    /**
     * Handles the promotion-update broadcast registered in onListRefresh by re-reading
     * PromotionStatus and showing or hiding the promotions button; any exception while reading the
     * status is swallowed so it does not escape onReceive.
     */
    BroadcastReceiver promotionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // show promotions button only when promotions are enabled
                if (promotionsButton != null) {
                    PromotionStatus ps = new PromotionStatus(context);
                    promotionsButton.setVisibility(ps.isPromotionActive() ? View.VISIBLE : View.GONE);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    };

    public DeviceMenu(Context context) {
        super(context);
        // This one client is shared by createPresenter, setDevice and getDeviceService; every
        // WundaDevice built here receives the same instance.
        api = new ApiClient(context);
    }

    private static void closeDrawer(DeviceListActivity activity) {
        activity.drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Runs the action at once and closes the drawer 300 ms later on the clicked view's handler, so
     * the drawer stays open briefly after the action starts.
     */
    private static void clickAndCloseMenu(final View.OnClickListener listener, final DeviceListActivity activity, final View v) {
        listener.onClick(v);
        v.postDelayed(() -> closeDrawer(activity), 300);
    }

    private static void finishScreen(final DeviceActivity activity, final View v) {
        activity.finish();
    }

    /**
     * Opens hot-water details as a new activity on top of the device screen.
     */
    private static void openHotWaterDetails(final DeviceActivity activity, final View v) {
        Intent intent = new Intent(activity, HotWaterDetailsActivity.class);
        activity.startActivity(intent);
    }

    private static void openHelpInfo(final DeviceActivity activity, final View v) {
        MyApp.appServices.openInfoActivity(activity);
    }

    /**
     * The device screen's logout entry maps here and only leaves the current device, unlike the
     * list screen's logout, which logs out of the API client.
     */
    private static void logoutDevice(final DeviceActivity activity, final View v) {
        activity.closeDevice();
    }

    /**
     * Logout is requested on the global client before the login screen is opened.
     */
    private static void logoutAndOpenLogin(final DeviceListActivity activity, final View v) {
        MyApp.getApiClient().logout(false);
        activity.openLoginScreen();
    }

    private static void closeDrawerFromButton(final DeviceListActivity activity, final View v) {
        activity.drawerLayout.closeDrawer(Gravity.LEFT);
    }

    private static void openHowToAddSystem(final DeviceListActivity activity, final View v) {
        HelpLinks.openQuestionPage(activity, R.integer.SupportPage_HowToAddSystem);
    }

    /**
     * Only closes the drawer, the same effect as closeDrawerFromButton.
     */
    private static void showMySystems(final DeviceListActivity activity, final View v) {
        activity.drawerLayout.closeDrawer(Gravity.LEFT);
    }

    private static void startAddSystem(final DeviceListActivity activity, final View v) {
        activity.onAddDeviceClicked();
    }

    private static void openAccount(final DeviceListActivity activity, final View v) {
        // Offline-mode state 0 lets the account screen open, with its result going to
        // accountResultLauncher; any other state shows a toast instead.
        if (activity.offlineMode.getState() == 0) {
            Intent intent = new Intent(activity, AccountActivity.class);
            activity.accountResultLauncher.launch(intent);
        } else {
            Toast.makeText(activity, R.string.api_ERROR_NOT_AVAILABLE_IN_OFFLINE_MODE, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes false as the second argument; onListRefresh passes true when it shows a new promotion
     * on its own.
     */
    private static void showPromotions(final DeviceListActivity activity, final View v) {
        PromotionStatus ps = new PromotionStatus(activity);
        ps.showPromotionDialog(activity, false);
    }

    private static void openMessages(final DeviceListActivity activity, final View v) {
        activity.startActivity(new Intent(activity, GCMActivity.class));
    }

    private static void openSupportHelp(final DeviceListActivity activity, final View v) {
        MyApp.appServices.openInfoActivity(activity);
    }

    /**
     * The rename runs as a RenameDeviceTask under a progress dialog; that task sends the new name
     * and then refreshes the list.
     */
    private void renameDevice(final DeviceListActivity activity, final DeviceItem device, String newName) {
        DialogUtils2.showProgressDialog(activity, new RenameDeviceTask(this, device, newName, activity));
    }

    /**
     * Dispatches on the item IDs created in showDeviceMenu, so the two must stay in step; an
     * unknown ID does nothing.
     */
    private void handleMenuAction(final DeviceListActivity activity, final DeviceItem device, final DialogUtils2.MultiSelectItem item) {
        if (item.id.equals("R")) {
            promptRenameDevice(activity, device);
        } else if (item.id.equals("D")) {
            confirmRemoveDevice(activity, device);
        } else if (item.id.equals("REPLACE")) {
            startReplaceHub(activity, device);
        } else if (item.id.equals("FIRMWARE")) {
            LormeDexFirmwareRecovery.launch(activity, device.id);
        }
    }

    /**
     * The message depends on whether the user owns the device or only has it shared. Only the
     * positive answer does any work; the negative callback is empty.
     */
    private void confirmRemoveDevice(final DeviceListActivity activity, final DeviceItem device) {
        DialogUtils2.showYesNoDialogFull(activity, activity.getString(R.string.remove_device),
                device.privileges == UserPrivilege.owner ?
                        activity.getString(R.string.remove_device_owner, device.name) :
                        activity.getString(R.string.remove_device_shared, device.name),
                activity.getString(R.string.no),
                activity.getString(R.string.yes),
                new DialogUtils2.YesNoCallback() {
                    @Override
                    public void onNegative() {

                    }

                    @Override
                    public void onPositive() {
                        DialogUtils2.showProgressDialog(activity, new DialogUtils2.BackgroundTask() {
                            @Override
                            public void execute() throws ApiException {
                                // Both calls run in sequence in the same background task, so if
                                // removeDevice throws ApiException the list is not refreshed.
                                MyApp.getApiClient().removeDevice(device.id);
                                activity.refreshDeviceList(false);
                            }
                        });
                    }
                });
    }

    /**
     * The current name fills both the dialog title and the edit box; the entered text goes
     * straight to renameDevice with no check here.
     */
    private void promptRenameDevice(final DeviceListActivity activity, final DeviceItem device) {
        DialogUtils2.showEditTextDialog(activity, device.name,
                activity.getString(R.string.action_rename_device), device.name,
                activity.getString(R.string.cancel),
                activity.getString(R.string.ok),
                newName -> renameDevice(activity, device, newName)
        );
    }

    /**
     * Starts the wizard in REPLACE mode, passing the old hub's name and ID as bundle arguments.
     */
    private void startReplaceHub(final DeviceListActivity activity, final DeviceItem device) {
        Bundle arg = new Bundle();
        arg.putBoolean("", true);
        arg.putString("ARG_DEVICE_NAME", device.name);
        arg.putInt("ARG_CURRENT_HUB_ID", device.id);
        WizardActivity.startWizardWithAction(activity, 3, "REPLACE", arg, 1);
    }

    /**
     * Each call builds a fresh WundaDevice for the given ID, sharing this class's api client.
     */
    public DeviceApi createPresenter(int deviceId) {
        return new WundaDevice(context, api, deviceId);
    }

    /**
     * The icon is chosen by device type first and by the "t" register's display value second. A
     * missing register gives an empty subtype, which falls to the type's first-version icon. Types
     * bero.pk.hw, bero.th and bero.room ignore the subtype. Example: bero.sensor with BT6 gives
     * thermostat_v3, and with BT1 gives thermostat_v1. Null input or an unlisted type returns -1.
     */
    public int getDeviceIcon(DeviceInfo device) {
        if (device == null) return -1;
        final Register typeRegister = device.findEntry("t");
        String subType = typeRegister != null ? typeRegister.getDisplayValue() : "";

        if (device.type.equals("bero.pk.ch")) {
            if (subType.equals("BP5")) {
                return R.drawable.ic_device_icon_relay_v2;
            } else {
                return R.drawable.ic_device_icon_relay_v1;
            }
        } else if (device.type.equals("bero.pk.hw")) {
            return R.drawable.ic_device_icon_relay_hw_v2;
        } else if (device.type.equals("bero.sensor") || device.type.equals("bero.sensor.ext")) {
            if (subType.equals("BT4")) {
                return R.drawable.ic_device_icon_thermostat_v4;
            } else if (subType.equals("BT6")) {
                return R.drawable.ic_device_icon_thermostat_v3;
            } else if (subType.equals("BT5")) {
                return R.drawable.ic_device_icon_thermostat_v2;
            } else {
                return R.drawable.ic_device_icon_thermostat_v1;
            }
        } else if (device.type.equals("bero.th")) {
            return R.drawable.ic_device_icon_radiatorhead;
        } else if (device.type.equals("bero.hb")) {
            // HB5, HB6 and HB6V get the v2 connection-box icon; HB3 and anything else get v1.
            if (subType.equals("HB5") || subType.equals("HB6") || subType.equals("HB6V")) {
                return R.drawable.ic_device_icon_connbox_v2;
            } else {
                return R.drawable.ic_device_icon_connbox_v1;
            }
        } else if (device.type.equals("bero.room")) {
            return R.drawable.ic_room_control;
        }
        return -1;
    }

    /**
     * Unlike getDeviceIcon, the name depends only on the subtype and never on device.type. A
     * missing "t" register or an unlisted subtype gives device_unknow_name, so only null input
     * returns -1. Example: HB6 has a v2 icon but the unknown name.
     */
    public int getDeviceName(DeviceInfo device) {
        if (device == null) return -1;
        final Register typeRegister = device.findEntry("t");
        String subType = typeRegister != null ? typeRegister.getDisplayValue() : "";

        if (subType.equals("BT1")) {
            return R.string.device_bt1_name;
        } else if (subType.equals("BT4")) {
            return R.string.device_bt4_name;
        } else if (subType.equals("BT5")) {
            return R.string.device_bt5_name;
        } else if (subType.equals("BT6")) {
            return R.string.device_bt6_name;
        } else if (subType.equals("TH2")) {
            return R.string.device_th2_name;
        } else if (subType.equals("TH3")) {
            return R.string.device_th3_name;
        } else if (subType.equals("TH5")) {
            return R.string.device_th5_name;
        } else if (subType.equals("BP1")) {
            return R.string.device_bp1_name;
        } else if (subType.equals("BP5")) {
            return R.string.device_bp5_name;
        } else if (subType.equals("HB3")) {
            return R.string.device_connectionbox_v1_name;
        } else if (subType.equals("HB5")) {
            return R.string.device_connectionbox_v2_name;
        } else {
            return R.string.device_unknow_name;
        }
    }

    /**
     * Create fragment for given menu ID.
     *
     * @param menuId menu ID.
     * @param prev currently shown fragment.
     * @return new Fragment, or null if the current one can be kept.
     */
    public Fragment createFragment(int menuId, Fragment prev) {
        // instanceof is already false for null, so this branch acts like the others: it returns a
        // new fragment whenever prev is not of the target type. Null tells the caller to keep
        // prev; this also happens for any menu ID not matched here.
        if (menuId == R.id.menuBero && !(prev instanceof HomeFragment))
            return new HomeFragment();
        if (menuId == R.id.menuBoiler && (prev == null || !(prev instanceof BoilerFragment)))
            return new BoilerFragment();
        if (menuId == R.id.menuLormeDex && (prev == null || !(prev instanceof LormeDexFragment)))
            return new LormeDexFragment();
        if (menuId == R.id.menuOpenThermSlave && (prev == null || !(prev instanceof OpenThermFragment)))
            return new OpenThermFragment();
        if (menuId == R.id.menuBoostSwitches && (prev == null || !(prev instanceof BoostSwitchFragment)))
            return new BoostSwitchFragment();
        if (menuId == R.id.menuSettings && (prev == null || !(prev instanceof SettingsFragment)))
            return new SettingsFragment();
        if (menuId == R.id.menuLocation && (prev == null || !(prev instanceof LocationMainFragment)))
            return new LocationMainFragment();
        if (menuId == R.id.menuEfficiencyReport && (prev == null || !(prev instanceof EfficiencyReportFragment)))
            return new EfficiencyReportFragment();
        if (menuId == R.id.menuMyList && (prev == null || !(prev instanceof SystemPlanFragment)))
            return new SystemPlanFragment();
        return null;
    }

    public int getRoomVariantIcon(long variantId) {
        int[] bmp = {
                R.drawable.room_variants_01,
                R.drawable.room_variants_02,
                R.drawable.room_variants_03,
                R.drawable.room_variants_04,
                R.drawable.room_variants_05,
                R.drawable.room_variants_06,
                R.drawable.room_variants_07,
                R.drawable.room_variants_08,
                R.drawable.room_variants_09,
                R.drawable.room_variants_10,
                R.drawable.room_variants_11,
                R.drawable.room_variants_12,
                R.drawable.room_variants_13,
                R.drawable.room_variants_14,
                R.drawable.room_variants_15,
                R.drawable.room_variants_16,
                R.drawable.room_variants_17,
                R.drawable.room_variants_18,
                R.drawable.room_variants_19,
                R.drawable.room_variants_20,
                R.drawable.room_variants_21,
                R.drawable.room_variants_22,
                R.drawable.room_variants_23,
                R.drawable.room_variants_24,
                R.drawable.room_variants_25,
                R.drawable.room_variants_26,
                R.drawable.room_variants_27,
                R.drawable.room_variants_28,
                R.drawable.room_variants_29,
                R.drawable.room_variants_30,
                R.drawable.room_variants_31,
                R.drawable.room_variants_32,
                R.drawable.room_variants_33,
                R.drawable.room_variants_34,
                R.drawable.room_variants_35,
                R.drawable.room_variants_36};
        // Variant IDs are 1-based: 1 maps to room_variants_01 and 36 to room_variants_36, while 0,
        // negatives and anything above 36 return -1. The bounds are checked on the long before the
        // int cast, so large values cannot wrap into range.
        if (variantId < 1 || variantId > bmp.length) return -1;
        return bmp[(int) (variantId - 1)];
    }

    /**
     * Maps Calendar.DAY_OF_WEEK to one raw schedule resource per weekday and returns that
     * resource's bytes. The switch covers SUNDAY through SATURDAY, so the Monday starting value is
     * used only if a value outside that range appears.
     */
    public byte[] loadScheduleForDay(Context context, Calendar now) {
        final int day = now.get(Calendar.DAY_OF_WEEK);
        int dataFileId = R.raw.data_mon;
        switch (day) {
            case Calendar.SUNDAY:
                dataFileId = R.raw.data_sun;
                break;
            case Calendar.MONDAY:
                dataFileId = R.raw.data_mon;
                break;
            case Calendar.TUESDAY:
                dataFileId = R.raw.data_tue;
                break;
            case Calendar.WEDNESDAY:
                dataFileId = R.raw.data_wed;
                break;
            case Calendar.THURSDAY:
                dataFileId = R.raw.data_thu;
                break;
            case Calendar.FRIDAY:
                dataFileId = R.raw.data_fri;
                break;
            case Calendar.SATURDAY:
                dataFileId = R.raw.data_sat;
                break;
        }
        return StringUtils.readBytes(context.getResources().openRawResource(dataFileId));
    }

    /**
     * The home page is the menuBero page, which createFragment turns into a HomeFragment.
     */
    public int getHomeMenuId() {
        return R.id.menuBero;
    }

    /**
     * Return resource ID for system icon. Out-of-range indexes fall back to the first icon.
     *
     * @param icon e.g. 1
     * @return drawable resource id
     */
    public int getSystemIcon(int icon) {
        int[] SYSTEM_ICONS = {
                R.drawable.system_icon_00,
                R.drawable.system_icon_01,
                R.drawable.system_icon_02,
                R.drawable.system_icon_03};
        // Out-of-range values are reset to 0 first, so the modulo on the next line leaves the
        // index as it is. Example: icon 5 becomes 0 and returns system_icon_00, while icon 2
        // returns system_icon_02.
        if (icon < 0 || icon >= SYSTEM_ICONS.length) icon = 0;
        return SYSTEM_ICONS[icon % SYSTEM_ICONS.length];
    }

    /**
     * Set device.
     *
     * @param deviceItem - instance of {@link DeviceItem}
     */
    public void setDevice(DeviceItem deviceItem) {
        // refresh reads this field, so it must be set before refresh is called.
        devices = new WundaDevice(context, api, deviceItem);
    }

    /**
     * Adds device-screen drawer entries in call order. addMenuPage entries use IDs that
     * createFragment turns into fragments, while addMenuItem entries carry a click handler, with
     * -1 for entries that have no menu ID. hardVersion "4.0" or "5.0" adds the LormeDex pages.
     * dbgLevel containing "test" adds two more pages on that hardware, and "service" adds the
     * service pages.
     */
    public void buildMenu(DeviceActivity a, String majorMinor, String hardVersion, String dbgLevel) {
        a.addMenuItem(-1, a.getString(R.string.my_systems), v -> finishScreen(a, v));
        a.addMenuPage(R.id.menuBero, a.getString(R.string.devmenu_bero));
        a.addMenuPage(R.id.menuSettings, a.getString(R.string.devmenu_settings));
        a.addMenuItem(R.id.menuHotwater, a.getString(R.string.devmenu_hotwater), v -> openHotWaterDetails(a, v));
        a.addMenuPage(R.id.menuBoiler, a.getString(R.string.devmenu_boiler));
        a.addMenuPage(R.id.menuLocation, a.getString(R.string.devmenu_location));

        // on V4/V5, the LormeDex hubs
        if (hardVersion.equals("4.0") || hardVersion.equals("5.0")) {
            a.addMenuPage(R.id.menuLormeDex, a.getString(R.string.devmenu_lormedex));
            a.addMenuPage(R.id.menuBoostSwitches, a.getString(R.string.devmenu_lormedex));
        }

        // on V4/V5 in test mode
        if ((hardVersion.equals("4.0") || hardVersion.equals("5.0")) && dbgLevel.contains("test")) {
            a.addMenuPage(R.id.menuEfficiencyReport, a.getString(R.string.devmenu_efficiency_report));
            a.addMenuPage(R.id.menuMyList, a.getString(R.string.devmenu_my_system_plan));
        }

        // support help
        a.addMenuItem(-1, a.getString(R.string.contact_support_help), v -> openHelpInfo(a, v));
        a.addMenuItem(-1, a.getString(R.string.logout), v -> logoutDevice(a, v));

        // demo mode
        if (dbgLevel.contains("demo")) {
        }

        // service mode
        if (dbgLevel.contains("service")) {
            // Service mode takes precedence: a dbgLevel containing both "service" and "test" takes
            // this branch and skips the empty test branch. The pages after OpenTherm use the
            // literal IDs 6, 11 and 12.
            a.addMenuPage(R.id.menuOpenThermSlave, "SERVICE: OpenTherm");
            a.addMenuPage(6, "SERVICE: RF");
            a.addMenuPage(11, "SERVICE: Cmd");
            a.addMenuPage(12, "SERVICE: System");
        } else if (dbgLevel.contains("test")) {
        }
    }

    /**
     * Returns true as soon as one check passes, in this order: an external sensor device is found
     * and enabled; legacy firmware with hs_channel 1 or 2, or 3 together with hs_ch4_config 1;
     * working OpenTherm communication. A missing config or hardware version returns false before
     * any check.
     */
    public boolean isHotWaterAvailable() {
        if (MyApp.getApiConfig() == null || MyApp.getApiConfig().getHardVersion() == null)
            return false;
        int extSensorVid = MyApp.getApiConfig().getExtSensorVid();
        // findDevice is called twice with the same ID, and the null check must come before
        // isEnabled.
        if (MyApp.getApiConfig().findDevice(extSensorVid) != null && MyApp.getApiConfig().findDevice(extSensorVid).isEnabled())
            return true;
        if (MyApp.getApiConfig().isLegacyFirmware()) {
            int ch123 = MyApp.getApiConfig().getRegister(0, "hs_channel").parseIntValue(0);
            int cen = MyApp.getApiConfig().getRegister(0, "hs_ch4_config").parseIntValue(0);
            // Example: hs_channel 3 with hs_ch4_config 0 fails here and falls through to the
            // OpenTherm check.
            if (ch123 == 1 || ch123 == 2 || (ch123 == 3 && cen == 1))
                return true;
        }
        if (new OpenThermStatus(MyApp.getApiConfig()).isCommOk()) {
            return true;
        }
        return false;
    }

    /**
     * Separate from needsUpdate: this one compares only firmware versions, through
     * isVersionOutdated.
     */
    public boolean needsUpdate2(DeviceApi dapi) {
        return isVersionOutdated(dapi.getHardVersion(), dapi.getSoftVersion());
    }

    @Override
    public boolean needsUpdate(DeviceApi dapi) {
        // A present setup register decides on its own, with values above 0 meaning an update is
        // needed; the base class decides only when the register is absent.
        final Register setup = dapi.getRegister(0, "setup");
        if (setup != null)
            return setup.parseIntValue(1) > 0;
        return super.needsUpdate(dapi);
    }

    public boolean isVersionOutdated(FirmwareVersion hw, FirmwareVersion sw) {
        return hw.getMajorMinor().equals("4.0") && sw.compareTo(new FirmwareVersion("1.0.5.40")) < 0;
    }

    @Override
    public void onListStart(DeviceListActivity a) {
        // Base setup runs first, then the drawer is filled. Buttons are appended to mainMenuList
        // in call order, which sets their order on screen.
        super.onListStart(a);
        a.findViewById(R.id.btn_more_help).setOnClickListener(v -> openHowToAddSystem(a, v));

        // limit max info version
        if (a.preferences.getInt("CFG_UPDATE_APP_INFORMATION", 0) < 302) {
            a.preferences.edit().putInt("CFG_UPDATE_APP_INFORMATION", 302).apply();
        }

        // change menu icon
        Drawable menuIcon = a.getResources().getDrawable(R.drawable.ic_menu_white_24dp);
        // The action bar may be absent, so the drawer icon is set only when one exists.
        ActionBar ab = a.getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(menuIcon);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // prepare menu items
        addMenuButton(a, a.getString(R.string.my_systems), v -> showMySystems(a, v));
        addMenuButton(a, a.getString(R.string.add_system), v -> startAddSystem(a, v));
        addMenuButton(a, a.getString(R.string.account_edit), v -> openAccount(a, v));
        // Kept in the field so the receiver and onListRefresh can toggle it; it stays hidden until
        // a refresh finds an active promotion.
        promotionsButton = addMenuButton(a, a.getString(R.string.txt_promotions), v -> showPromotions(a, v));
        promotionsButton.setVisibility(View.GONE);
        addMenuButton(a, a.getString(R.string.messages), v -> openMessages(a, v));
        addMenuButton(a, a.getString(R.string.contact_support_help), v -> openSupportHelp(a, v));
        // The logout button is handed to the activity through loginMenuButton; the other buttons
        // are not kept.
        a.loginMenuButton = addMenuButton(a, a.getString(R.string.logout), v -> logoutAndOpenLogin(a, v));
        a.findViewById(R.id.btn_closeMenu).setOnClickListener(v -> closeDrawerFromButton(a, v));
    }

    /**
     * Inflates one menu-item layout per call and appends its root view to mainMenuList. The
     * listener is wrapped so each click also closes the drawer 300 ms later, and a null listener
     * leaves the button with no click handler. The inner Button is returned, not the appended root
     * view.
     */
    public Button addMenuButton(DeviceListActivity activity, String title, View.OnClickListener listener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.screen_menu_item, null);
        Button btn = view.findViewById(R.id.btn_action);
        btn.setText(title);
        if (listener != null)
            btn.setOnClickListener(v -> clickAndCloseMenu(listener, activity, v));
        activity.mainMenuList.addView(view);
        return btn;
    }

    /**
     * Builds the login part of a query string. The key is the SHA-512 digest of a fixed prefix
     * followed by the password bytes. The message is Unix time in seconds plus 3600 as decimal
     * text, so 1,000,000 s gives "1003600". Its HMAC-SHA512 goes out hex-encoded with that time
     * and the URL-encoded email. If any step throws, the trace is printed and the query falls back
     * to sending the URL-encoded password as pass.
     */
    public String buildAuthQuery(String email, String password) {
        try {
            String unixTime = Long.toString(System.currentTimeMillis() / 1000L + 3600);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Prefix and password use the platform default charset, while the time string is
            // encoded as UTF-8.
            bo.write("YOUR_HASH_SALT".getBytes());
            bo.write(password.getBytes());
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            byte[] keyData = digest.digest(bo.toByteArray());
            final String HMAC_SHA512 = "HmacSHA512";
            byte[] rawHmac = null;
            Mac sha512_HMAC;
            sha512_HMAC = Mac.getInstance(HMAC_SHA512);
            SecretKeySpec key = new SecretKeySpec(keyData, HMAC_SHA512);
            sha512_HMAC.init(key);
            rawHmac = sha512_HMAC.doFinal(unixTime.getBytes(StandardCharsets.UTF_8.name()));
            return "&user=" + StringUtils.urlEncode(email) + "&hash=" + StringUtils.encodeHex(rawHmac) + "&time=" + unixTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "&user=" + StringUtils.urlEncode(email) + "&pass=" + StringUtils.urlEncode(password);
    }

    @Override
    public void onListEnd(DeviceListActivity a) {
        super.onListEnd(a);
        // Unregisters the receiver registered in onListRefresh; Android throws
        // IllegalArgumentException for a receiver that is not registered, so a refresh must have
        // run first.
        a.unregisterReceiver(promotionReceiver);
    }

    @Override
    public void onListRefresh(DeviceListActivity a) {
        super.onListRefresh(a);
        // Queues a background promotion check; the receiver registered next updates the button
        // whenever the promotion-update action is broadcast.
        CheckPromotionWorker.enqueue(a);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.teldevio.android.app.promotions.ACTION_PROMOTION_UPDATE");
        a.registerReceiver(promotionReceiver, filter);

        // The status is also read right away, so the button and dialog reflect the current status
        // without waiting for a broadcast. The dialog appears only when a promotion is both active
        // and new.
        PromotionStatus ps = new PromotionStatus(a);
        if (ps.isPromotionActive() && ps.isNewPromotion()) {
            ps.showPromotionDialog(a, true);
        }

        if (promotionsButton != null) {
            promotionsButton.setVisibility(ps.isPromotionActive() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The serial is passed to the setup screen under the "DeviceId" extra.
     */
    public void openSetupNewDevice(Activity a, int serialBase3) {
        Intent intent = new Intent(a, SetupNewDeviceActivity.class);
        intent.putExtra("DeviceId", serialBase3);
        a.startActivity(intent);
    }

    public void openInfoActivity(Activity a) {
        Intent intent = new Intent(a, InfoActivity.class);
        a.startActivity(intent);
    }

    /**
     * Show error message if failed to connect to device..
     *
     * @param context - activity showing the dialog.
     * @param device - selected device for error message.
     */
    public void showConnectError(AppCompatActivity context, DeviceItem device) {
        String title = context.getString(R.string.unable_to_connect_to_device_title);
        String message = context.getString(R.string.unable_to_connect_to_hub);
        // 4.0 and 5.0 hubs get an HTML help dialog with an OK button and the support page for this
        // error. Every other hardware version falls through to the plain help dialog, keyed by
        // name.
        if (device.hardVersion.equals("4.0") || device.hardVersion.equals("5.0")) {
            DialogUtils2.showHtmlHelpDialog(context, title, message, context.getString(R.string.ok), R.integer.SupportPage_DeviceConnectError4);
            return;
        }

        DialogUtils2.showHelpDialogNoImage(context, title, message, "HELP_DeviceConnectError2");
    }

    public void showDeviceMenu(DeviceListActivity context, DeviceItem selected) {
        List<DialogUtils2.MultiSelectItem> menuItems = new ArrayList<>();
        // Owners get Rename, then Replace hub if the device has sub-devices and hardware 4.0, then
        // Firmware update if the client's attributes contain "firmware". Every user gets Remove,
        // which is always last. The IDs here must match those in handleMenuAction.
        if (selected.privileges == UserPrivilege.owner) {
            menuItems.add(new DialogUtils2.MultiSelectItem("R", true, false, false, context.getString(R.string.rename)));
            // show replace hub option only if selected device has sub devices and is V4.
            if (selected.subLevel > 0 && selected.privileges == UserPrivilege.owner && selected.hardVersion.equals("4.0"))
                menuItems.add(new DialogUtils2.MultiSelectItem("REPLACE", true, false, false, context.getString(R.string.replacehub)));
            if (MyApp.getApiClient() != null && MyApp.getApiClient().getClientAttrs().contains("firmware")) {
                menuItems.add(new DialogUtils2.MultiSelectItem("FIRMWARE", true, false, false, context.getString(R.string.update_firmware)));
            }
        }
        menuItems.add(new DialogUtils2.MultiSelectItem("D", true, false, false, context.getString(R.string.remove_device)));
        DialogUtils2.showSingleChoiceDialog(context, selected.name, "", context.getString(R.string.cancel), null,
                menuItems, item -> handleMenuAction(context, selected, item)
        );
    }

    public void updateMenuVisibility(DeviceActivity activity, UserPrivilege level) {
        // Visibility is recomputed on each call. Hot water and boiler follow the live config and
        // OpenTherm status, and location needs a level above 1.
        final View hotwaterView = activity.getMenuButton(R.id.menuHotwater);
        hotwaterView.setVisibility(isHotWaterAvailable() ? View.VISIBLE : View.GONE);

        // boiler only while OpenTherm reaches one
        activity.getMenuButton(R.id.menuBoiler).setVisibility(new OpenThermStatus(MyApp.getApiConfig()).isCommOk() ? View.VISIBLE : View.GONE);

        // location only for levels above 1
        activity.getMenuButton(R.id.menuLocation).setVisibility(level.getLevel() > 1 ? View.VISIBLE : View.GONE);

        // system plan only for level 4 and above
        if (activity.getMenuButton(R.id.menuMyList) != null)
            activity.getMenuButton(R.id.menuMyList).setVisibility(level.getLevel() < 4 ? View.GONE : View.VISIBLE);
    }

    /**
     * Loads the current system's definitions and values again, in the background.
     */
    public void refresh() {
        // Copied to a local before the thread starts, so a setDevice call during the refresh does
        // not switch devices midway. connectAuto2 must succeed before initStore runs, and an
        // exception from either is logged and ends the refresh.
        final WundaDevice device = devices;
        new Thread(() -> {
            try {
                device.connectAuto2(context);
                device.initStore(context);
            } catch (Exception e) {
                Logger.error("DeviceMenu", "refresh: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Returns the ApiClient created in the constructor.
     */
    public ApiClient getDeviceService() {
        return api;
    }

}
