package com.teldevio.android.app.rooms;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.api.ThermostatZone;
import com.wundasmart.app.R;

import app.room.RoomControlFragment;
import app.room.RoomScheduleFragment;
import app.room.RoomSettingsFragment;

/**
 * One room of the current hub: control, schedule and settings pages with a bottom navigation. It
 * is opened with the extras DeviceId (the hub) and RoomId (0-based room index); the pages read
 * the hub and the room through getApi() and getZone().
 */
public class RoomDetailsActivity extends AppCompatActivity {

    protected ViewPager viewPager;
    private DetailsPagerAdapter pagerAdapter;
    private BottomNavigationView navigationView;
    private DeviceService deviceService;
    private ThermostatZone zone;

    /**
     * The service has read new values: the room's state (thermostats, thresholds, name) is read
     * again from them before the pages redraw on the same broadcast.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshZone();
        }
    };

    public DeviceApi getApi() {
        return MyApp.getApiConfig();
    }

    public ThermostatZone getZone() {
        return zone;
    }

    private void refreshZone() {
        // zone stays null when onCreate closed the screen early. The api can also be gone by the
        // time this runs.
        if (getApi() != null && zone != null) {
            zone.loadFrom(getApi());
            // The name can change on the settings page, so the title follows it.
            getSupportActionBar().setTitle(zone.getName());
        }
    }

    /**
     * Menu item order is used directly as the page index, so the menu order must match the order
     * of the fragments in the adapter.
     */
    private boolean selectPage(MenuItem item) {
        viewPager.setCurrentItem(item.getOrder());
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same three pages and bottom navigation (control, schedule, settings) as the hot water
        // screen.
        setContentView(R.layout.activity_hot_water_details);

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The room must belong to the hub that is connected now and be in use; otherwise the
        // screen closes before any page is built.
        int deviceId = getIntent().getIntExtra("DeviceId", -1);
        int roomId = getIntent().getIntExtra("RoomId", -1);
        // A missing RoomId reads as -1 and fails the range check, so the screen closes.
        if (getApi() == null || getApi().getDeviceId() != deviceId || roomId < 0 || roomId >= getApi().getRoomsSize()) {
            finish();
            return;
        }
        // The zone is only built once the room index is known to be in range for this hub.
        zone = new ThermostatZone(this, getApi(), roomId);
        if (zone.getRoom() == null || !zone.isEnabled()) {
            finish();
            return;
        }
        actionBar.setTitle(zone.getName());

        navigationView = findViewById(R.id.navigation);
        viewPager = (ViewPager) findViewById(R.id.myViewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageSelected(int position) {
                // Keeps the bottom navigation in step with swipes. The menu item at a position
                // must be the page at that position. Selecting it runs the item listener, which
                // then asks for the page already shown.
                if (navigationView != null)
                    navigationView.setSelectedItemId(navigationView.getMenu().getItem(position).getItemId());
            }
        });

        if (navigationView != null) {
            navigationView.setOnNavigationItemSelectedListener((MenuItem item) -> {
                return selectPage(item);
            });
        }

        pagerAdapter = new DetailsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes the screen; the result of super is still returned.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The worker thread is stopped before unbinding, since onServiceDisconnected is not called
        // for a normal unbind.
        if (deviceService != null)
            deviceService.stopThread();
        // Pairs with bindService in onResume. Every resume binds again, so every pause must
        // unbind.
        unbindService(serviceConnection);
        // Pairs with registerReceiver in onResume.
        unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Values changed on other screens (wizard, device settings) are read before the pages
        // resume.
        refreshZone();

        IntentFilter filter = new IntentFilter();
        // The same update broadcast the pages listen for, so the zone and the pages refresh on one
        // event.
        filter.addAction("com.wundasmart.app.INTENT_UPDATE");
        registerReceiver(updateReceiver, filter);

        // Binding happens in onResume and unbinding in onPause, so the service thread keeps the
        // values fresh only while the screen is in the foreground.
        bindService(new Intent(this, DeviceService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    public class DetailsPagerAdapter extends FragmentPagerAdapter {
        public DetailsPagerAdapter(FragmentManager fm) {
            // 1: only the current fragment is resumed
            super(fm, 1);
        }

        @Override
        public int getCount() {
            // Must match the number of bottom menu items and the cases in getItem.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new RoomControlFragment();
                case 1:
                    return new RoomScheduleFragment();
                case 2:
                    return new RoomSettingsFragment();
                default:
                    // Never reached while getCount stays 3.
                    return null;
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            DeviceService.LocalBinder localBinder = (DeviceService.LocalBinder)binder;
            deviceService = localBinder.getService();
            // Started on every connect and stopped in onPause, so the thread runs only while the
            // screen is resumed.
            deviceService.startThread();
            // The control page redraws on this as soon as the service is there.
            sendBroadcast(new Intent("com.teldevio.android.bero.INTENT_SERVICE_CONNECTED"));
        }

        public void onServiceDisconnected(ComponentName className) {
            // Called only when the service goes away unexpectedly. The reference is dropped so
            // onPause does not stop a dead thread.
            deviceService = null;
        }
    };
}
