/*
 * Hosts a DeviceConfigFragment for one device number. Callers launch it through startFor or
 * startFromFragment, which put the VID, name and go-to-room flag as extras under the ACTION_SHOW
 * action. The activity binds to DeviceService in onResume and unbinds in onPause. Only when the
 * service connects on a fresh launch does it read the extras and add the fragment, so the fragment
 * is created after device has been set. device is cleared on pause and on disconnection, so
 * getDevice can return null.
 */
package com.teldevio.android.app.devicelist;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceInfo;
import com.teldevio.android.app.api.DeviceService;
import com.wundasmart.app.R;

import app.common.ToolbarActivity;
import app.device.config.DeviceConfigFragment;

public class DeviceConfigActivity extends ToolbarActivity {

private DeviceService dataService;
/**
 * This is true until the first service connection of a fresh instance has handled the launch
 * intent; a recreated instance starts it as false.
 */
private boolean initialLaunch = true;

private DeviceApi device;

//////////////////////////////////////////////////////////////////////////
// LifeCycle
//////////////////////////////////////////////////////////////////////////

public static void startFor(Activity activity, DeviceInfo dev, boolean mode) {
    Intent intent = new Intent(activity, DeviceConfigActivity.class);
    intent.setAction("com.wundasmart.app.device_config.ACTION_SHOW");
    intent.putExtra("com.teldevio.android.app.room.hbconfig.VID", dev.number);
    intent.putExtra("com.teldevio.android.app.room.hbconfig.NAME", dev.name);
    intent.putExtra("com.teldevio.android.app.devicelist.PARAM_GO_TO_ROOM_ENABLE", mode);
    activity.startActivity(intent);
}

/**
 * flags is used as the request code, so the result comes back to the fragment under that code.
 */
public static void startFromFragment(Fragment fagment, int flags, DeviceInfo dev, boolean mode) {
    Intent intent = new Intent(fagment.getActivity(), DeviceConfigActivity.class);
    intent.setAction("com.wundasmart.app.device_config.ACTION_SHOW");
    intent.putExtra("com.teldevio.android.app.room.hbconfig.VID", dev.number);
    intent.putExtra("com.teldevio.android.app.room.hbconfig.NAME", dev.name);
    intent.putExtra("com.teldevio.android.app.devicelist.PARAM_GO_TO_ROOM_ENABLE", mode);
    fagment.startActivityForResult(intent, flags);
}

public DeviceApi getDevice() {
    return device;
}

@Override
public void onBackPressed() {
    finish();
}

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_vdevice);

    // The screen is kept on while this activity is visible.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // LOCKED keeps whatever orientation the screen had at creation, which avoids recreation on
    // rotation.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);
    // A saved state means the activity was recreated, so the fragment is not added a second time.
    initialLaunch = (savedInstanceState == null);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
    }
    // The home button finishes the activity and still passes the event to the superclass.
    return super.onOptionsItemSelected(item);
}

@Override
protected void onPause() {
    super.onPause();
    // This pairs with bindService in onResume, so each pause and resume cycle binds once and
    // unbinds once.
    unbindService(serviceConnection);
    if (dataService != null) {
        // dataService stays set after a pause, so the worker thread is stopped here and restarted
        // on the next connection.
        dataService.stopThread();
    }
    device = null;
}

@Override
protected void onResume() {
    super.onResume();
    Intent intent = new Intent(this, DeviceService.class);
    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
}

/**
 * The mode value becomes the fragment's BUTTON_MODE; the launch path always passes 0.
 */
protected void showConfigFragment(int vid, String title, int mode, boolean enText) {
    setActionBarTitle(title);
    DeviceConfigFragment fragment = new DeviceConfigFragment();
    Bundle arguments = new Bundle();
    arguments.putInt("com.teldevio.android.app.room.hbconfig.VID", vid);
    arguments.putInt("com.teldevio.android.app.devicelist.Fragment_DeviceConfig.BUTTON_MODE", mode);
    arguments.putBoolean("com.teldevio.android.app.devicelist.Fragment_DeviceConfig.PARAM_GO_TO_ROOM_ENABLE", enText);
    fragment.setArguments(arguments);
    // replace keeps a single fragment in the container, even if this is called again.
    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
}

//////////////////////////////////////////////////////////////////////////
// Data Service
//////////////////////////////////////////////////////////////////////////

private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        DeviceService.LocalBinder binder = (DeviceService.LocalBinder) service;
        dataService = binder.getService();
        // device and dataService are both set before the fragment is created, so the fragment can
        // reach them through getDevice.
        device = binder.getService().getConnection();
        dataService.startThread();
        if (initialLaunch) {
            initialLaunch = false;
            if (getIntent().getAction().equals("com.wundasmart.app.device_config.ACTION_SHOW")) {
                int vid = getIntent().getIntExtra("com.teldevio.android.app.room.hbconfig.VID", 0);
                if (vid == 0) {
                    finish();
                }
                // The action bar title comes from the NAME extra, and the go-to-room flag defaults
                // to true when the extra is absent.
                showConfigFragment(vid, getIntent().getStringExtra("com.teldevio.android.app.room.hbconfig.NAME"), 0, getIntent().getBooleanExtra("com.teldevio.android.app.devicelist.PARAM_GO_TO_ROOM_ENABLE", true));
            } else {
                // Any action other than ACTION_SHOW closes the activity at once.
                finish();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // After an unexpected disconnect, getDevice returns null until the service binds again.
        device = null;
    }
};
}
