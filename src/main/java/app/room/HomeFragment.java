/*
 * Shows the current device's rooms in a grid under a collapsing toolbar that carries the device
 * name and a background image loaded from a cached resource file. refreshUi is the central redraw.
 * It reloads the rooms into the adapter, switches between the list and the empty-state text,
 * counts alarms for the hotlist menu badge and shows or hides the RF update banner. It runs from
 * onResume, from onCreateOptionsMenu, from broadcasts received between onResume and onPause, after
 * the add-room activity returns and after each dialog command. Dialogs report back through
 * fragment results keyed by request strings, and each result runs a device command through a
 * loading dialog with refreshUi as the follow-up.
 */
package app.room;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.DialogUtils2;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.AlarmLevel;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceInfo;
import com.teldevio.android.app.api.Register;
import com.teldevio.android.app.api.ResourceIntentService;
import com.teldevio.android.app.api.ThermostatZone;
import com.teldevio.android.app.api.WundaDevice;
import com.teldevio.android.app.rooms.QuickSwitchDialog;
import com.teldevio.android.app.rooms.RoomSortActivity;
import com.teldevio.android.app.rooms.RoomSelectTempDialog;
import com.teldevio.android.app.rooms.add.AddNewRoomActivity;
import com.wundasmart.app.R;

import app.hotwater.HotWaterDialogFragment;
import app.help.HelpLinks;
import app.util2.AlarmAdapter;
import app.util2.Logger;
import app.util2.StringUtils;

import java.io.File;

/**
 * Fragment displaying the room list
 */
public class HomeFragment extends Fragment
{
    /**
     * Static so the anonymous receiver can reach it through getLogTag.
     */
    private static String logTag = "Fragment_Home";

    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView roomImage;
    protected MenuItem hotlistMenuItem;
    private LinearLayout updateLayout;
    protected SharedPreferences prefs;
    /**
     * Resolved in onCreateView from the device id; the receiver reads it only while registered,
     * which is after the view exists.
     */
    private File backgroundFile;

    // Room list
    protected RoomAdapter roomAdapter;
    protected RecyclerView roomList;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts only redraw the fragment
     * while it is resumed.
     */
    private BroadcastReceiver resourceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.debug(getLogTag(), "Receiver: " + intent.getAction());

            refreshUi();

            // Only the resource update action reloads the background, because the cached image
            // file may have been replaced; the connect and update actions only refresh data.
            if(intent.getAction().equals("com.wundasmart.app.resource.update"))
            {
                Bitmap bg = null;
                try
                {
                    if(getBackgroundFile(HomeFragment.this).exists())
                    {
                        bg = BitmapFactory.decodeFile(getBackgroundFile(HomeFragment.this).getAbsolutePath());
                        if(getRoomImage(HomeFragment.this) != null)
                        {
                            getRoomImage(HomeFragment.this).setImageBitmap(bg);
                        }
                    }
                }
                catch(Exception e)
                {
                    // Decode errors are printed and swallowed so a bad image file cannot crash the
                    // receiver; the previous image stays.
                    e.printStackTrace();
                }

            }
        }
    };


    /**
     * Passed to RoomImageHelper.syncImages as a callback; posting to the UI thread lets refreshUi
     * touch views, and it is skipped once the fragment is detached.
     */
    private void scheduleRefresh()
    {
        if(getActivity() != null)
        {

            getActivity().runOnUiThread( this::refreshUi);
        }
    }


    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is started. The result code is ignored, so the list is refreshed whether or not
     * a room was added.
     */
    ActivityResultLauncher<Intent> addRoomLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
    {
        @Override
        public void onActivityResult(ActivityResult result)
        {
            refreshUi();
        }
    });


    // ---------- Hot water mode ----------

    private void setHotWaterMode(Bundle result) throws ApiException
    {
        WundaDevice app = getApp();

        // The mode and time are read back from the result bundle by the dialog's own helpers; an
        // ApiException propagates to the loading dialog.
        app.setMode(HotWaterDialogFragment.getModeArg(result), HotWaterDialogFragment.getTimeArg(result));
    }


    private void onHotWaterModeResult(String requestKey, Bundle result)
    {
        // The command lambda and refreshUi are handed to the loading dialog as its two callbacks.
        DialogUtils2.showLoadingDialog(getActivity(), () -> {
            setHotWaterMode(result);
        }, this::refreshUi);
    }


    private void applyQuickSwitch(Bundle result) throws ApiException
    {
        WundaDevice app = getApp();

        // The dialog turns its result bundle into one command that the device applies.
        app.applyCommand(QuickSwitchDialog.buildSwitchCommand(result));
    }


    private void onQuickSwitchResult(String requestKey, Bundle result)
    {
        DialogUtils2.showLoadingDialog(getActivity(), () -> {
            applyQuickSwitch(result);
        }, this::refreshUi);
    }


    private void applyRoomTemp(Bundle result) throws ApiException
    {
        WundaDevice app = getApp();

        // Same pattern as the quick switch: the temperature dialog builds the request from its
        // result bundle.
        app.applyCommand(RoomSelectTempDialog.buildRequestParams(result));
    }


    private void onRoomTempResult(String requestKey, Bundle result)
    {
        DialogUtils2.showLoadingDialog(getActivity(), () -> {
            applyRoomTemp(result);
        }, this::refreshUi);
    }


    private void showHelp(View v)
    {
        HelpLinks.openQuestionPage(getActivity(), com.wundasmart.app.R.integer.SupportPage_HowToOperateHome);
    }


    /**
     * Static OK-button handler that only closes the dialog; the button id is not used.
     */
    private static void dismissDialog(DialogInterface dialog, int id)
    {
        dialog.dismiss();
    }


    private void onHotlistClick(View v)
    {
        showAlarmList();
    }


    // Accessors

    static File getBackgroundFile(HomeFragment instance)
    {
        // Static accessors give the anonymous receiver explicit access to the instance's private
        // views and file.
        return instance.backgroundFile;
    }


    static ImageView getRoomImage(HomeFragment instance)
    {
        return instance.roomImage;
    }

    static String getLogTag()
    {
        return logTag;
    }


    // ---------- Mode state ----------

    private int getModeState()
    {
        WundaDevice app = getApp();

        // Reads the mode_state register of device 0; when it is missing, the method returns 0.
        Register mode = app.getRegister(0, "mode_state");
        if(mode != null)
        {
            return mode.parseIntValue(0);
        }

        return 0;
    }


    private boolean isModeIdle()
    {
        int state = getModeState();

        // States 0 and 3 count as idle, so state 3 gives true and state 1 gives false; a missing
        // register yields 0 and so also counts as idle.
        return state == 0 || state == 3;
    }


    // ---------- Update RF modules ----------

    private void onUpdateRfClick(View v)
    {
        if(getActivity() != null)
        {
            Bundle action = new Bundle();
            // The flag and page number 108 are passed to the host; the cast requires the host
            // activity to be a DeviceActivity.
            action.putBoolean("Fragment_UpdateRF", true);
            ((DeviceActivity)getActivity()).showPage(108, action);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The background path depends on the device id, so each device has its own cached image.
        backgroundFile = ResourceIntentService.resourceFile(getActivity(), getApp().getDeviceId(), "bero_bgd_room.png");
        // Inflate the layout for this fragment
        View root = inflater.inflate(com.wundasmart.app.R.layout.fragment_home, container, false);

        ((DeviceActivity) getActivity()).setupActionBar(root.findViewById(R.id.toolbar), "");
        // Needed so onCreateOptionsMenu runs and sets hotlistMenuItem for the badge.
        setHasOptionsMenu(true);

        // Setup collapsing toolbar
        collapsingToolbar =  root.findViewById(R.id.room_fragment_collapsing_toolbar);
        roomImage = root.findViewById(R.id.room_fragment_image);
        // Setup recyclerview
        roomList = (RecyclerView) root.findViewById(R.id.rv_RoomList);
        // The column count comes from a resource and can differ between configurations.
        roomList.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.room_columns)));
        roomList.setHasFixedSize(false);

        roomAdapter = new RoomAdapter(getActivity(), this);
        // Restores the compact flag that toggleCompactList persists under the same key.
        roomAdapter.compact = prefs.getBoolean("rooms_compact_list", false);
        roomList.setAdapter(roomAdapter);

        try
        {
            // If no image view exists or no file is cached, the layout's default image stays;
            // decode failures are ignored here.
            if(roomImage != null && backgroundFile.exists())
            {
                Bitmap bg = BitmapFactory.decodeFile(backgroundFile.getAbsolutePath());
                roomImage.setImageBitmap(bg);
            }
        }
        catch(Exception e)
        {
        }


        updateLayout = root.findViewById(R.id.ll_update_rf_availabe);
        updateLayout.setOnClickListener( (view) -> this.onUpdateRfClick(view));
        // Hidden until refreshUi finds an alarm on the device.
        updateLayout.setVisibility(View.GONE);

        // Images are synced only on first creation, not when the view is rebuilt from saved state.
        if (savedInstanceState == null)
        {
            RoomImageHelper.syncImages(getActivity(), getApp(), this::scheduleRefresh);
        }

        // Hot water mode result
        getParentFragmentManager().setFragmentResultListener("REQUEST_KEY_HOTWATER_MODE", this.getViewLifecycleOwner(), (requestKey, result) -> {
            onHotWaterModeResult(requestKey, result);
        });

        // Quick switch result
        getParentFragmentManager().setFragmentResultListener("REQUEST_KEY_QUICK_SWITCH", this.getViewLifecycleOwner(), (requestKey, result) -> {
            onQuickSwitchResult(requestKey, result);
        });

        // Room temperature result
        getParentFragmentManager().setFragmentResultListener("com.teldevio.android.app.rooms.RoomSelectTemp_Dialog.REQUEST_KEY_ROOMSELECTTEMP", this.getViewLifecycleOwner(), (requestKey, result) -> {
            onRoomTempResult(requestKey, result);
        });

        // Help button
        View helpButton = root.findViewById(R.id.btn_more_help);
        helpButton.setOnClickListener((view) -> showHelp(view));

        return root;
    }


    public void showQuickSwitchDialog()
    {
        // The quick switch dialog opens only after the admin privilege check passes.
        if(DialogUtils2.checkAdminPrivilege(getActivity()))
        {
             QuickSwitchDialog.newInstance().show(getParentFragmentManager(), "");
        }
    }


    void openRoomSort()
    {
        Intent intent = new Intent(getActivity(), RoomSortActivity.class);
        startActivityForResult( intent, 1);
    }


    void showAlarmList()
    {
        // Collects every alarm of every entry on every device into a display-only list.
        ArrayAdapter<AlarmAdapter.Item> alarmAdapter = new AlarmAdapter(getActivity(), 0);
        AlertDialog.Builder idb = new AlertDialog.Builder(getActivity());
        idb.setTitle(R.string.txt_AlarmList);

        for(int inx = 0; inx < getApp().getDevices().size(); inx++)
        {
            DeviceInfo device = getApp().getDevices().get(inx);

            for(int zoneInx = 0; zoneInx < device.getEntryCount(); zoneInx++)
            {
                Register zone = device.getEntry(zoneInx);

                for(AlarmLevel a : zone.getAlarms())
                {
                    // Each label is the device display name, a colon and the alarm text; the icon
                    // comes from the alarm level.
                    AlarmAdapter.Item it = new AlarmAdapter.Item(0, a.getIconRes(), device.getDisplayName() + ": " + a.getText());
                    alarmAdapter.add(it);
                }
            }
        }

        // No item is preselected (-1) and there is no click listener, so choosing a row does
        // nothing.
        idb.setSingleChoiceItems(alarmAdapter, -1, null);
        idb.setPositiveButton(android.R.string.ok, (dialog, id) -> HomeFragment.dismissDialog(dialog, id));

        AlertDialog idialog = idb.create();
        idialog.show();
    }

    protected void refreshUi()
    {
        // The fragment may refresh from a broadcast or a callback after it is detached or its view
        // is destroyed. This guard stops getApp()/u() and the views from being used then.
        if(getApp() == null || getActivity() == null || getView() == null)
        {
            return;
        }

        Logger.debug(logTag, "Update Fragment Home() ");


        // Show the device name as title
        if(collapsingToolbar != null)
        {
            // The collapsing toolbar shows a formatted name; layouts without it fall back to the
            // action bar title.
            collapsingToolbar.setTitle( StringUtils.formatTitle(getApp().getDeviceName()));

        }
        else
        {
            ((DeviceActivity) getActivity()).setActionBarTitle( getApp().getDeviceName());
        }


        // The adapter reloads from the device and then rebinds every row.
        roomAdapter.loadRooms(getApp(), getActivity());
        roomAdapter.notifyDataSetChanged();

        // With zero rooms the empty-state text is shown and the list hidden; otherwise the
        // reverse.
        getView().findViewById(R.id.txt_NoRomms).setVisibility( roomAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        roomList.setVisibility( roomAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);

        if( hotlistMenuItem != null)
        {
            // Sums alarms over all entries of enabled devices only. For example, two enabled
            // devices with 1 and 2 alarms give 3, which shows the badge; a total of 0 hides the
            // menu item.
            int hot = 0;

            for(int inx = 0; inx < getApp().getDevices().size(); inx++)
            {
                DeviceInfo info = getApp().getDevices().get(inx);

                if( info.isEnabled() )
                {
                    for(int inx2 = 0; inx2 < info.getEntryCount(); inx2++)
                    {
                        hot += getApp().getDevices().get(inx).getEntry(inx2).getAlarms().size();
                    }
                }
            }

            if(hotlistMenuItem != null)
            {
                View v = hotlistMenuItem.getActionView();

                hotlistMenuItem.setVisible(hot > 0);
                TextView hotCount = v.findViewById(R.id.hotlist_hot);
                hotCount.setText(Integer.toString(hot));

                // A menu item with its own action view does not reach onOptionsItemSelected, so
                // the click is wired on the view itself.
                v.setOnClickListener( (view) -> onHotlistClick(view));
            }
        }


        // The RF update banner follows the device's alarm state on every refresh.
        updateLayout.setVisibility( getApp().hasAlarm() ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onPause()
    {
        super.onPause();

        if(getActivity() != null)
        {
            // Pairs with the registration in onResume.
            getActivity().unregisterReceiver(resourceReceiver);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_home, menu);
        hotlistMenuItem = menu.findItem(R.id.action_hotlist);
        // onResume may refresh before the menu exists, so refreshing here fills in the badge once
        // hotlistMenuItem is set.
        refreshUi();
    }


    @Override
    public void onResume()
    {
        super.onResume();


        // Connection changes, data updates and resource downloads all trigger a redraw.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wundasmart.app.INTENT_CONNECT");
        filter.addAction("com.wundasmart.app.INTENT_UPDATE");
        filter.addAction("com.wundasmart.app.resource.update");

        if(getActivity() != null)
        {
            getActivity().registerReceiver(resourceReceiver, filter);
        }

        // The adapter is resumed before the refresh so the reload sees its resumed state.
        roomAdapter.onResume();
        refreshUi();
    }


    public void showHwModeDialog()
    {
        // Opens only if device 0 has an hw_mode register and the user may write it; the current
        // mode and a firmware version match are passed to the dialog.
        Register hwMode = getApp().getRegister(0, "hw_mode");

        if(hwMode != null && DialogUtils2.checkWritePrivilege(getActivity(), hwMode))
        {
            HotWaterDialogFragment.newInstance(hwMode.parseIntValue(0), getApp().matchesVersion("1.0.7.3")).show(getParentFragmentManager(), "");
        }
    }


    public void showTempDialog(ThermostatZone room)
    {
        // In states 0 and 3 the method returns without opening the dialog.
        if( isModeIdle() )
        {
            return;
        }

        // The room's temp register decides the write privilege check.
        Register register = room.getRoom().findEntry("temp");

        if( DialogUtils2.checkWritePrivilege(getActivity(), register) )
        {
            RoomSelectTempDialog.newInstance(getApp(), room).show(getParentFragmentManager(), "dialog");
        }
    }


    /**
     * Toggle compact/extended mode in room list
     */
    void toggleCompactList()
    {
        // Flips the layout, persists it for the next onCreateView and rebinds all rows with no
        // payload so each row redraws fully.
        roomAdapter.compact = !roomAdapter.compact;
        prefs.edit().putBoolean("rooms_compact_list", roomAdapter.compact).apply();
        roomAdapter.notifyItemRangeChanged(0, roomAdapter.getItemCount(), null);
    }


    /**
     * Add room button
     */
    protected void addRoom()
    {
        if( getActivity()== null)
        {
            return;
        }

        // Stays -1 unless a free slot is found, which triggers the room limit message.
        int freeRoomInx = -1;

        // Locate first available room
        for(int inx = 0; inx < getApp().getRoomsSize(); inx++)
        {
            // Room devices have consecutive ids from getRoomStartVid; for example, a start of 10
            // and index 2 look up device 12. The first room whose enable register parses to 255 is
            // taken as free.
            Register enabled = getApp().findDevice(getApp().getRoomStartVid() + inx).findEntry("enable");
            if(enabled.parseIntValue(0) == 255)
            {
                freeRoomInx = inx;
                break;
            }
        }

        // Check if there are free rooms
        if(freeRoomInx < 0)
        {
            // The message is formatted with the total number of room slots.
            DialogUtils2.showAppMessage( getActivity(), getString(R.string.txt_room_limit, getApp().getRoomsSize()));

            return;
        }

        Intent intent = new Intent(getActivity(), AddNewRoomActivity.class);
        // Launched through addRoomLauncher so the list refreshes when the activity returns.
        addRoomLauncher.launch(intent);
    }



    protected WundaDevice getApp()
    {
        // The device API comes from a global accessor, and refreshUi checks its result for null
        // before redrawing.
        return MyApp.getApiConfig();
    }
}
