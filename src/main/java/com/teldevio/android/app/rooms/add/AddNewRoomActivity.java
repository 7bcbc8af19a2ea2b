/*
 * Runs a two-step room creation flow inside one container: it first shows the room-name fragment,
 * then replaces it with ConfigureOutputsFragment for the room id the name step produced. The
 * activity binds DeviceService in onResume and unbinds in onPause. While bound, the service's
 * connection sits in room, and the fragments reach it through getRoom.
 */
package com.teldevio.android.app.rooms.add;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.roomconfig.ConfigureOutputsFragment;
import app.util2.Logger;

import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceService;
import com.wundasmart.app.R;

public class AddNewRoomActivity extends AppCompatActivity {

	/**
	 * Stays -1 until showConfigFragment records the id of the room just created.
	 */
	private int roomId = -1;

    /**
     * Null before onServiceConnected, after a disconnect and after onPause, so callers of getRoom
     * must check for null.
     */
    private DeviceApi room;


    /**
     * Replaces whatever is in fragment_container, so calling it again restarts the flow at the
     * name step.
     */
    protected void showRoomNameFragment(){
		RoomNameFragment roomNameFragment = new RoomNameFragment();
        
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction.replace(R.id.fragment_container, roomNameFragment);
		fragmentTransaction.commit();
	}

    
	/**
	 * Reached from the name fragment's cancel button and reports RESULT_CANCELED to the caller,
	 * whereas the up arrow finishes with no result set.
	 */
	public void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

    /**
     * The id travels to ConfigureOutputsFragment under PARAM_ROOMID. The method is called from a
     * background task's success callback, which can arrive after state is saved;
     * commitAllowingStateLoss avoids the IllegalStateException that commit throws in that case.
     */
    protected void showConfigFragment(int roomId) {
    	Logger.debug("AddNewRoomActivity", "Configure outputs, roomid: "+roomId);

    	this.roomId = roomId;
        Fragment selectRoomTypeFragment = new ConfigureOutputsFragment();
        
		Bundle args = new Bundle();
		args.putInt(PARAM_ROOMID, roomId);
		selectRoomTypeFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.fragment_container, selectRoomTypeFragment);
        fragmentTransaction.commitAllowingStateLoss();
	}

	public DeviceApi getRoom() {
		return room;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_new_room);
		ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the current step, so adding the name
        // fragment again would replace a restored configuration step.
        if (savedInstanceState == null) {
        	showRoomNameFragment();
        }
	    
	}
	
	private ActionBar ab;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
 	    if (itemId == android.R.id.home) {
 		   	finish();
 	    }
 	    return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before unbinding because a normal unbind does not call onServiceDisconnected,
        // and fragments must not keep using the connection while paused.
        room = null;
		unbindService(serviceConnection);
    }
    
    public static final String PARAM_ROOMID = "AddNewRoomActivity.PARAM_ROOMID";


    private ServiceConnection serviceConnection = new ServiceConnection() {
		
		public void onServiceDisconnected(ComponentName name) {
        	Logger.debug("AddNewRoomActivity", "onServiceDisconnected()");
            room = null;
		}
		
		public void onServiceConnected(ComponentName name, IBinder service) {
        	Logger.debug("AddNewRoomActivity", "onServiceConnected()");
            // The cast holds only because the service is bound in-process and returns its
            // LocalBinder.
            DeviceService.LocalBinder binder = (DeviceService.LocalBinder) service;
            DeviceService deviceService = binder.getService();
    		room = deviceService.getConnection();
		}
	};

   

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, DeviceService.class);
        // Rebinding on every resume pairs with the unbind in onPause; BIND_AUTO_CREATE starts the
        // service if it is not running.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

}
