/*
 * Runs the screen for one device: a drawer menu whose buttons swap fragments into a single
 * container, plus a bound DeviceService whose connection state arrives as broadcasts. onCreate
 * reads the device item from the launching intent, starts the service and builds the menu.
 * onResume registers the receiver and binds the service, and onPause undoes both. A connect
 * broadcast unlocks the drawer, shows the home page and checks firmware. Connect errors,
 * disconnects and required updates end the activity with result 100 or 102 and an intent carrying
 * the device item. A connect that arrives before binding finishes is parked and replayed from
 * onServiceConnected.
 */
package com.teldevio.android.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceFinder;
import com.teldevio.android.app.api.DeviceService;
import com.wundasmart.app.R;

import java.util.HashMap;

import app.common.ToolbarActivity;
import app.device.DeviceItem;
import app.devicecontrol.DeviceToolsFragment;
import app.ui.device.ShareFragment;
import app.ui.device.UpdateRfFragment;
import app.devicecontrol.RfDevicesFragment;
import devicecontrol.SystemFragment;
import app.version.FirmwareVersion;
import app.util2.Logger;
import app.util2.StringUtils;

public class DeviceActivity extends ToolbarActivity {
    private final String tag = "DeviceActivity";
    private final String fragmentTag = "TAG_FRAGMENT";
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null until binding
     * completes, and getDevice then returns null.
     */
    private DeviceService deviceService;
    /**
     * This field and the next four are copied from the launching DeviceItem in onCreate; they stay
     * empty strings when the intent has no extras.
     */
    private String deviceAddress = "";
    private String deviceName = "";
    private String deviceModel = "";
    private String hardVersion = "";
    /**
     * Holds the item's latestSoftwareVersion, the release that showUpdateIfAvailable compares
     * against the version the device reports.
     */
    private String firmwareVersion = "";
    /**
     * Level from the launching item's privileges. The connect-error handler treats a negative
     * value as having no privileges on the device.
     */
    private int accessLevel;
    private DrawerLayout drawerLayout;
    private LinearLayout menuList;
    private TextView menuTitle;
    private AlertDialog progressDialog;
    private Animation rotateAnimation;
    /**
     * True whenever the last page requested is not the home menu id; Back then returns to home
     * before leaving the activity.
     */
    private boolean onNonDefaultPage = false;
    /**
     * A connect broadcast received while no service was bound; onServiceConnected replays it once
     * and clears it.
     */
    private Intent pendingConnectIntent;

    /**
     * Maps a boxed page id to its Button for getMenuButton. A second item with the same id
     * replaces the map entry, but both views stay in the menu list.
     */
    private HashMap menuButtons = new HashMap();

    public void addMenuPage(final int pageID, String label) {
        addMenuItem(pageID, label, (View view) -> {
            selectMenuPage(pageID, view);
        });
    }
    /**
     * The item is inflated with no parent and the page id is stored as the button's tag. A null
     * listener leaves the button without a click action, though it is still registered and shown.
     */
    public void addMenuItem(int pageID, String label, View.OnClickListener clickListener) {
        View view = LayoutInflater.from(DeviceActivity.this).inflate(R.layout.screen_menu_item, null);
        Button button = (Button) view.findViewById(R.id.btn_action);
        button.setText(label);
        button.setTag(pageID);
        if (clickListener != null) {
            button.setOnClickListener((View v) -> {
                clickAndCloseDrawer(clickListener, v);
            });
        }
        menuButtons.put(pageID, button);
        menuList.addView(view);
    }
    /**
     * Dismisses any earlier dialog first, so only one is held at a time. The caller must configure
     * and show the returned dialog.
     */
    public AlertDialog showProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = new ProgressDialog(this);
        return progressDialog;
    }
    public Button getMenuButton(int pageID) {
        return (Button)menuButtons.get(pageID);
    }

    /**
     * Callers must handle null, which is returned before binding completes and after the service
     * disconnects.
     */
    public DeviceApi getDevice() {
        if (deviceService != null)
            return deviceService.getConnection();
        else
            return null;
    }
    public int getAccessLevel() {
        return accessLevel;
    }
    /**
     * Result 101 tells the launching screen the device view was closed on purpose, unlike the 100
     * and 102 results set by the connection handlers.
     */
    public void closeDevice() {
        setResult(101);
        finish();
    }

    public void selectPage(int pageID) {
        showPage(pageID, null);
    }
    /**
     * Pages 6, 12 and 11 are built here only when the container does not already hold a fragment
     * of that class. Otherwise the id goes to createFragment along with the current fragment. For
     * example, selecting 6 while RfDevicesFragment is shown calls createFragment(6, current). A
     * null result leaves the screen unchanged.
     */
    public void showPage(int pageID, Bundle arguments) {
        Logger.debug(tag, "Select page: " + pageID);

        // Set before the negative-id return, so the blank page -1 also counts as a non-default
        // page for Back.
        onNonDefaultPage = (pageID != MyApp.appServices.getHomeMenuId());

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.container);

        // Negative ids only clear the container; no fragment is created and the back stack is left
        // as it is.
        if (pageID < 0) {
            // Show some blank screen
            if (currentFragment != null)
                fragmentManager.beginTransaction().remove(currentFragment).commit();

            return;
        }

        Fragment newFragment;

        if (pageID == 6 &&
                (currentFragment == null || !(currentFragment instanceof RfDevicesFragment))) {
            newFragment = new RfDevicesFragment();
        } else if (pageID == 12 &&
                (currentFragment == null || !(currentFragment instanceof SystemFragment))) {
            newFragment = new SystemFragment();
        }
        else if (pageID == 11 &&
                (currentFragment == null || !(currentFragment instanceof DeviceToolsFragment))) {
            newFragment = new DeviceToolsFragment();
        } else if (pageID == 108 && arguments != null) {
            // Page 108 is the sub-page its arguments name: the users of the system or the RF update.
            newFragment = arguments.getBoolean("Fragment_Share") ? new ShareFragment() : new UpdateRfFragment();
        } else {
            newFragment = MyApp.appServices.createFragment(pageID, currentFragment);
        }

        if (newFragment != null) {

            if (arguments != null)
                newFragment.setArguments(arguments);

            // A null name with the inclusive flag pops the entire back stack. The new page
            // therefore starts with an empty stack, and Back cannot reach a previous page's
            // history.
            fragmentManager.popBackStack(null, 1 /* POP_BACK_STACK_INCLUSIVE */);

            // commitNow applies the replace synchronously, so the next showPage call sees this
            // fragment through findFragmentById when it checks the current page class.
            fragmentManager.beginTransaction().
                    replace(R.id.container, newFragment, fragmentTag).commitNow();



        }
    }
    private void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }
    /** Closes the drawer and opens the page with the given id. */
    private void selectMenuPage(final int pageID, View view) {
        drawerLayout.closeDrawer(Gravity.LEFT);
        selectPage(pageID);
    }
    /**
     * The item's own action runs first. The drawer is closed 300 ms later through a post on the
     * clicked view, so it slides shut after the action has started.
     */
    private void clickAndCloseDrawer(View.OnClickListener clickListener, View v) {
        clickListener.onClick(v);

        v.postDelayed(() -> closeDrawer(), 300);

    }
    /**
     * Replaces the home-as-up icon, which normally opens the drawer, with the given drawable. The
     * title is passed through formatTitle as in setupActionBar.
     */
    public void setActionBarTitle(int drawableId, String title) {
        Drawable icon = getResources().getDrawable(drawableId);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(icon);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(StringUtils.formatTitle(title));
        }
    }
    public ActionBar setupActionBar(Toolbar toolbar, String title) {
        Logger.debug(tag, "setupActionBar");
        Drawable icon = getResources().getDrawable(R.drawable.ic_menu_white_24dp);

        // Must come before getSupportActionBar, which otherwise returns the previous bar or null.
        setSupportActionBar(toolbar); // Setup this toolbar as a default action bar

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(icon);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(StringUtils.formatTitle(title));
        }

        Logger.debug(tag, "setupActionBar ab != null: " + (ab != null));

        return ab;
    }

    /**
     * Each press handles one case, in priority order: an open drawer, then the fragment back
     * stack, then a non-home page, which goes back to home. Only after those does the activity
     * close.
     */
    @Override public void onBackPressed() {
        Logger.debug(tag, "onBackPressed");
        // Zamknij menu
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else if (onNonDefaultPage)
            selectPage(MyApp.appServices.getHomeMenuId()); // Go back to Home
        else
            super.onBackPressed();

    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        Logger.debug(tag, "onCreate()");

        menuList = (LinearLayout) findViewById(R.id.mainMenuList);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);

        drawerLayout  = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer stays locked shut while connecting; the connect broadcast unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        menuTitle = (TextView) findViewById(R.id.txt_MenuTitle);

        Logger.debug(tag,"getIntent().getExtras() != null: " + (getIntent().getExtras() != null)
                + ", savedInstanceState == null " + (savedInstanceState == null)
                + ", MyApp.getApiConfig() == null: " + (MyApp.getApiConfig() == null));

        // The device item extra is required. Without extras the activity finishes at the else
        // branch.
        if (getIntent().getExtras() != null) {

            DeviceItem device = getIntent().getParcelableExtra("com.teldevio.android.app.api.DeviceListItem");

            accessLevel = device.privileges.getLevel();
            deviceModel = device.type;
            deviceName = device.name;
            deviceAddress = device.ip;
            hardVersion = device.hardVersion;
            firmwareVersion = device.latestSoftwareVersion;

            // On a fresh start the service is started with true and the busy ring spins. On
            // recreation it is started with false, and the connecting overlay returns only when
            // MyApp.getApiConfig() is null. In that case page -1 blanks the container.
            if (savedInstanceState == null) {
                DeviceService.start3(this, device, true);
                View busyRing = findViewById(R.id.img_ring_busy);
                busyRing.setAnimation(rotateAnimation);
                rotateAnimation.startNow();

            } else {
                DeviceService.start3(this, device, false);

                if (MyApp.getApiConfig() == null ) {
                    selectPage(-1);
                    findViewById(R.id.ll_connecting).setVisibility(View.VISIBLE);
                    View busyRing = findViewById(R.id.img_ring_busy);
                    busyRing.setAnimation(rotateAnimation);
                    rotateAnimation.startNow();

                }else {
                    findViewById(R.id.ll_connecting).setVisibility(View.GONE);
                }

            }
        } else {
            // finish only schedules closing, so onCreate continues and still builds the menu
            // below.
            finish();
        }


        findViewById(R.id.btn_closeMenu).setOnClickListener(this::onCloseMenuClick);

        // The menu is built even when finishing, with the empty default address and hard version in that
        // case.
        MyApp.appServices.buildMenu(this, deviceAddress, hardVersion, MyApp.getApiClient().getClientAttrs());

    }

    private void onCloseMenuClick(View v) {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * The toolbar home button first pops the primary navigation fragment's child back stack, then
     * the activity's own back stack, and only opens the drawer when both are empty.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Logger.debug(tag, "onOptionsItemSelected: " + getSupportFragmentManager().getBackStackEntryCount());

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getSupportFragmentManager().getPrimaryNavigationFragment() != null &&
                        getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().popBackStack();
                } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Mirrors onResume: stops the service thread, unregisters the receiver and unbinds, so each
     * resume is paired with exactly one pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (deviceService != null)
            deviceService.stopThread();
        unregisterReceiver(connectionReceiver);
        unbindService(serviceConnection);
    }
    /**
     * The receiver is registered before the bind request, so a connect can arrive while
     * deviceService is still null. The receiver parks that case in pendingConnectIntent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(tag, "onResume()");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wundasmart.app.INTENT_UPDATE");

        intentFilter.addAction("com.wundasmart.app.INTENT_CONNECT");
        intentFilter.addAction("com.wundasmart.app.INTENT_DISCONNECTED");
        intentFilter.addAction("com.wundasmart.app.INTENT_CONNECT_ERROR");

        registerReceiver(connectionReceiver, intentFilter);

        Intent serviceIntent = new Intent(this, DeviceService.class);
        bindService(
                serviceIntent,
                serviceConnection,
                Context.BIND_AUTO_CREATE
        );
    }
    /**
     * Dispatches on the four actions registered in onResume; any other action is only logged.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            Logger.debug(tag, "Receiver: " + intent.getAction());

            if (intent.getAction().equals("com.wundasmart.app.INTENT_CONNECT")) {
                findViewById(R.id.ll_connecting).setVisibility(View.GONE);
                findViewById(R.id.img_ring_busy).clearAnimation();

                // A required-version extra takes precedence: the activity finishes with result 102
                // instead of opening any page.
                if (intent.getExtras() != null
                        && intent.getExtras().containsKey("com.wundasmart.app.EXTRA_DEVICE_VERSION_REQUIRED"))
                    requireVersionUpdate(intent.getExtras().getString("com.wundasmart.app.EXTRA_DEVICE_VERSION_REQUIRED"));
                else {
                    // Until the service is bound the connect is kept and handled once binding completes.
                    if (getDevice() == null) {
                        pendingConnectIntent = intent;
                        return;
                    }
                    // If the device is at owner level and needsUpdate returns false, the setup
                    // screen for a new device is opened first. This thread then waits one second
                    // before the home page is selected.
                    boolean setNewDevice = MyApp.appServices.needsUpdate(getDevice());
                    if (getDevice().isOwnerLevel() && !setNewDevice) {
                        MyApp.appServices.openSetupNewDevice(DeviceActivity.this, getDevice().getDeviceId());

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Unlocked only after a successful connect, matching the lock set in onCreate.
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    selectPage(MyApp.appServices.getHomeMenuId());
                    checkFirmwareUpdate();
                    updateDeviceInfo();
                }

            } else if (intent.getAction().equals("com.wundasmart.app.INTENT_CONNECT_ERROR")) {
                // Without extras the error code stays 0 and deviceHash stays null; both are still
                // logged and the hash is put into the result.
                long errorCodeId = 0;
                DeviceFinder.DeviceHash deviceHash = null;
                if (intent.getExtras() != null) {
                    errorCodeId = intent.getExtras().getLong("com.wundasmart.app.EXTRA_CONNECT_ERROR_CODE_ID", 0L);
                    deviceHash = intent.getParcelableExtra("com.wundasmart.app.EXTRA_CONNECT_INFO_DATA");
                }
                Logger.debug(tag, "Brak po\u0142\u0105czenia, kod b\u0142\u0119du: " + errorCodeId + ", infoData: " +
                        deviceHash);

                // Both branches finish with result 100 and the same extras: title, message, the
                // launching device item and the device hash. They differ only in the message,
                // which uses the no-privileges text when accessLevel is negative.
                if (getAccessLevelOf(DeviceActivity.this) < 0) { // brak dostępu do urządzenia
                    Intent intent1 = new Intent();
                    intent1.putExtra("com.wundasmart.app.EXTRA_ERROR_TITLE", getString(R.string.unable_to_connect_to_device_title));
                    intent1.putExtra("com.wundasmart.app.EXTRA_ERROR_MSG", getString(R.string.unable_to_connect_to_device_msg_no_privileges, getDeviceName(DeviceActivity.this)));
                    intent1.putExtra("com.teldevio.android.app.api.DeviceListItem", (DeviceItem) getIntent().getParcelableExtra("com.teldevio.android.app.api.DeviceListItem"));
                    intent1.putExtra("com.wundasmart.app.EXTRA_CONNECT_INFO_DATA", deviceHash);
                    DeviceActivity.this.setResult(100, intent1);
                    finish();
                } else {
                    // Zawsze wraca do poprzedniej listy po nieudanym połączeniu
                    Intent intent1 = new Intent();
                    intent1.putExtra("com.wundasmart.app.EXTRA_ERROR_TITLE", getString(R.string.unable_to_connect_to_device_title));
                    intent1.putExtra("com.wundasmart.app.EXTRA_ERROR_MSG", getString(R.string.unable_to_connect_to_device_msg, getDeviceName(DeviceActivity.this)));
                    intent1.putExtra("com.teldevio.android.app.api.DeviceListItem", (DeviceItem) getIntent().getParcelableExtra("com.teldevio.android.app.api.DeviceListItem"));
                    intent1.putExtra("com.wundasmart.app.EXTRA_CONNECT_INFO_DATA", deviceHash);
                    DeviceActivity.this.setResult(100, intent1);
                    finish();
                }


            } else if (intent.getAction().equals("com.wundasmart.app.INTENT_UPDATE")) {
                 updateDeviceInfo();
            } else if (intent.getAction().equals("com.wundasmart.app.INTENT_DISCONNECTED")) {
                // Finishes with result 100 like a connect error, but without the connect info
                // extra.
                Intent intent1 = new Intent();
                intent1.putExtra("com.wundasmart.app.EXTRA_ERROR_TITLE", getString(R.string.lost_connection_to_device));
                intent1.putExtra("com.wundasmart.app.EXTRA_ERROR_MSG", getString(R.string.lost_connection_to_device_msg, getDeviceName(DeviceActivity.this)));
                intent1.putExtra("com.teldevio.android.app.api.DeviceListItem", (DeviceItem) getIntent().getParcelableExtra("com.teldevio.android.app.api.DeviceListItem"));
                DeviceActivity.this.setResult(100, intent1);
                finish();
            }
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.debug(tag,"onServiceConnected()");
            // We've bound to the service, cast the IBinder and get the service instance
            DeviceService.LocalBinder binder = (DeviceService.LocalBinder) service;
            deviceService = binder.getService();
            // Pairs with stopThread in onPause, so the service thread runs only while this
            // activity is bound.
            deviceService.startThread();
            if (pendingConnectIntent != null) {
                // The field is cleared before the replay. If getDevice is still null, the replay
                // parks the intent again instead of leaving the old copy behind.
                Intent pending = pendingConnectIntent;
                pendingConnectIntent = null;
                connectionReceiver.onReceive(DeviceActivity.this, pending);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.debug(tag, "onServiceDisconnected()");
            deviceService = null;
        }

    };
    /**
     * Result 102 carries the device item and the required firmware version. Both a
     * service-demanded update and the user's Update button end here.
     */
    private void requireVersionUpdate(String requiredFirmwareVer) {
        Intent intent1 = new Intent();
        intent1.putExtra("com.teldevio.android.app.api.DeviceListItem", (DeviceItem) getIntent().getParcelableExtra("com.teldevio.android.app.api.DeviceListItem"));
        intent1.putExtra("com.wundasmart.app.EXTRA_DEVICE_VERSION_REQUIRED", requiredFirmwareVer);
        setResult(102, intent1);
        finish();
    }
    /**
     * Any exception from comparing versions or reading the register is printed and swallowed. The
     * connect handling therefore continues and updateDeviceInfo still runs afterwards.
     */
    private void checkFirmwareUpdate() {
        try {
            showUpdateIfAvailable();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs only for root devices with a non-empty release version. The release is compared with
     * the display value of register 0's device_soft_version, and the box is shown only when
     * compareTo is positive. Equal versions give 0 and leave the box hidden.
     */
    private void showUpdateIfAvailable() {
        if (getDevice().isRoot()) {
            if (firmwareVersion != null && !firmwareVersion.isEmpty()) {
                FirmwareVersion release_version = new FirmwareVersion(firmwareVersion);
                FirmwareVersion soft_version = new FirmwareVersion(getDevice().getRegister(0, "device_soft_version").getDisplayValue());
                int versionComparison = release_version.compareTo(soft_version);
                if (versionComparison > 0) {
                    findViewById(R.id.ll_update_box).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.txt_update_info)).setText(getString(R.string.new_version_available, release_version.toString()));
                findViewById(R.id.btn_update_firmware).setOnClickListener((View v) -> {
                    onUpdateFirmwareClick(v);
                });
                findViewById(R.id.btn_cancel_udpate).setOnClickListener((View v) -> {
                    onCancelUpdateClick(v);
                });
                }

            }
        }

    }
    /**
     * Uses the release version from the launching item as the required version, so the caller
     * receives the same 102 result as a forced update.
     */
    private void onUpdateFirmwareClick(View v) {
        requireVersionUpdate(firmwareVersion);
    }
    private void onCancelUpdateClick(View v) {
        findViewById(R.id.ll_update_box).setVisibility(View.GONE);
    }

    /**
     * Menu visibility follows the level the connected device reports now, not the accessLevel
     * field copied at launch. Without a bound device nothing changes.
     */
    private void updateDeviceInfo() {
        Logger.debug(tag, "Update UI: " + (getDevice() != null));
        if (getDevice() != null) {
            MyApp.appServices.updateMenuVisibility(this, getDevice().getAccessLevel());
            if (menuTitle != null)
                menuTitle.setText(getDevice().getDeviceName());

        }

    }



    /**
     * Static accessor that the receiver and its error messages call with DeviceActivity.this to
     * read the launch-time device name.
     */
    static String getDeviceName(DeviceActivity activity) {
        return activity.deviceName;
    }
    static int getAccessLevelOf(DeviceActivity activity) {
        return activity.accessLevel;
    }
}
