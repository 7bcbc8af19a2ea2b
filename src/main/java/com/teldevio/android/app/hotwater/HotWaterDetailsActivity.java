/*
 * Shows hot water screens as ViewPager pages kept in step with a bottom navigation bar. A third,
 * settings page appears only when OpenTherm communication reports OK. hotWaterEnabled is decided
 * in onCreate before the adapter exists, because the adapter reads it for the page count. While
 * resumed, the activity binds to DeviceService and starts its thread once connected; onPause stops
 * the thread and unbinds.
 */
package com.teldevio.android.app.hotwater;

import android.content.ComponentName;
import android.content.Intent;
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
import com.teldevio.android.app.api.DeviceService;
import com.wundasmart.app.R;

import app.hotwater.HotWaterControlFragment;
import app.hotwater.HotWaterScheduleFragment;
import app.hotwater.HotWaterSettingsFragment;
import app.help.OpenThermStatus;

public class HotWaterDetailsActivity extends AppCompatActivity {

    protected ViewPager viewPager;
    private DetailsPagerAdapter pagerAdapter;
    private BottomNavigationView navigationView;
    private DeviceService deviceService;
    /**
     * Controls both the visibility of the settings menu item and whether the adapter reports a
     * third page.
     */
    boolean hotWaterEnabled = false;

    /**
     * The menu item's order is used as the page index, so menu order must match adapter positions
     * 0 to 2.
     */
    private boolean selectPage(MenuItem item) {
        viewPager.setCurrentItem(item.getOrder());
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hot_water_details);

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.devmenu_hotwater);

        // Settings are only offered when OpenTherm communication works; a null MyApp.getApiConfig() closes
        // the screen, though the rest of onCreate still runs.
        if (MyApp.getApiConfig()!=null)
            hotWaterEnabled = new OpenThermStatus(MyApp.getApiConfig()).isCommOk();
        else
            finish();

        navigationView = findViewById(R.id.navigation);
        viewPager = (ViewPager) findViewById(R.id.myViewPager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }

            // Keeps the bottom bar in step with swipes by selecting the menu item at the same
            // index as the page.
            @Override
            public void onPageSelected(int position) {
                if (navigationView != null)
                    navigationView.setSelectedItemId(navigationView.getMenu().getItem(position).getItemId());
            }
        });

        if (navigationView != null) {
            // Hiding the item keeps the bar consistent with getCount, which drops page 2 in the
            // same case.
            navigationView.getMenu().findItem(R.id.action_settings).setVisible(hotWaterEnabled);
            navigationView.setOnNavigationItemSelectedListener((MenuItem item) -> {
                return selectPage(item);
            });
        }

        pagerAdapter = new DetailsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar closes the screen.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // deviceService is null if the connection has not been established yet or was lost, in
        // which case there is no thread to stop.
        if (deviceService != null)
            deviceService.stopThread();
        unbindService(serviceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds on every resume to pair with the unbind in onPause; BIND_AUTO_CREATE creates the
        // service if it is not running.
        bindService(new Intent(this, DeviceService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Positions are fixed: 0 control, 1 schedule, 2 settings, and page 2 only exists when
     * hotWaterEnabled is true.
     */
    public class DetailsPagerAdapter extends FragmentPagerAdapter {
        public DetailsPagerAdapter(FragmentManager fm) {
            // 1: only the current fragment is resumed
            super(fm, 1);
        }

        @Override
        public int getCount() {
            // Yields 2 pages, or 3 when hot water settings are enabled.
            int size = 0;
            if (hotWaterEnabled)
                size++;
            size+=2;
            return size;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new HotWaterControlFragment();
                case 1:
                    return new HotWaterScheduleFragment();
                case 2:
                    return new HotWaterSettingsFragment();
                default:
                    return null;
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Casts the binder to DeviceService.LocalBinder to reach the service instance directly,
        // then starts the thread that onPause stops.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            DeviceService.LocalBinder localBinder = (DeviceService.LocalBinder)binder;
            deviceService = localBinder.getService();
            deviceService.startThread();
        }

        // Clearing the reference makes onPause skip stopThread after the service has gone away.
        public void onServiceDisconnected(ComponentName className) {
            deviceService = null;
        }
    };
}
