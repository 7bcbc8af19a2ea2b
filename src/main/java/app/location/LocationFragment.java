/*
 * Shows the phone-location screen with buttons to register or remove this phone, choose rooms and
 * open geofencing settings. It delegates all server and permission work to a GeoFenceHelpers
 * instance created with the view. Refreshes run through a progress dialog that calls
 * updateFromDocument and then sets the visibility of the buttons from the registration state.
 * Wizard results for request codes 2 (add) and 3 (room selection) trigger registration on a new
 * thread, and the registration reply is fed back into the refresh.
 */
package app.location;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import app.dialog.DialogUtils2;
import app.help.HelpLinks;
import app.ui.device.BaseDeviceFragment;
import app.util2.Logger;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.location.GeofenceTransitionsIntentService;
import com.wundasmart.app.R;

import org.w3c.dom.Document;

public class LocationFragment extends BaseDeviceFragment {
	private VideoView videoView;
	/**
	 * Set when the view is created and cleared on the next onResume, so the server list is fetched
	 * once per view rather than on every resume.
	 */
	private boolean needsRefresh=true;
	private GeoFenceHelpers geoFenceHelper;
	private Button registerButton;
	private Button roomListButton;
	private Button geoFencingButton;


	/**
	 * Passing the register reply lets updateFromDocument parse it directly. A null reply after a
	 * failed registration makes it fetch the list again.
	 */
	private void refreshAfterAdd( Document doc ) {
		refreshView(doc);
	}

	/**
	 * Runs on a worker thread since registration does network I/O; the UI refresh is posted back
	 * while the fragment still has its activity.
	 */
	private void addPhoneInBackground( GeoFenceHelpers.GeoFenceData data ) {
		Document doc=geoFenceHelper.checkPresenceAndRegister(getActivity(), data);
		// The activity can be gone by the time the request finishes. The refresh is then skipped,
		// and because getActivity() is called again, it may still return null inside the posted
		// lambda.
		if( getActivity()!=null )
			getActivity().runOnUiThread(() -> refreshAfterAdd(doc));
	}

	private void refreshAfterEdit( Document doc ) {
		refreshView(doc);
	}

	/**
	 * Follows the same path as adding. Editing also re-registers with a presence check instead of
	 * calling updateRegistration.
	 */
	private void editPhoneInBackground( GeoFenceHelpers.GeoFenceData data ) {
		Document doc=geoFenceHelper.checkPresenceAndRegister(getActivity(), data);
		if( getActivity()!=null )
			getActivity().runOnUiThread(() -> refreshAfterEdit(doc));
	}

	private static void loopVideo(MediaPlayer mp) {
		mp.setLooping(true);
	}

	private void onRoomListClick(View v) {
		// Request code 3 routes the room selection result to editPhoneInBackground.
		GeoFenceHelpers.openRoomSelectDialog( this, 3, geoFenceHelper.getRegisteredData() );
	}

	private void onGeoFencingSettingsClick(View v) {
		showFragment(new GeofenceSettingsFragment());
	}

	private void onRegisterClick(View v) {
		// Both registering and removing require admin privilege. The check handles the rejection
		// itself.
		if( !DialogUtils2.checkAdminPrivilege(getActivity()) )
			return;

		if( geoFenceHelper.getRegisteredData()!=null ) {
			this.confirmUnregister();
		} else {
			// The suggested entry name is the client name, a slash and the phone model.
			// openAddDialog cuts it to 32 characters.
			String itemName= MyApp.getApiClient().getClientName()+"/"+android.os.Build.MODEL;
			// itemCount is -1 before the first refresh and 0 with no items, and both count as the
			// first item.
			boolean firstItem=geoFenceHelper.getItemCount()<=0;
			GeoFenceHelpers.openAddDialog(this, 2, itemName,firstItem);
		}
	}

	private void onHelpClick(View v) {
		HelpLinks.openQuestionPage(getActivity(), R.integer.SupportPage_HowToOperateGeoFencing );
	}

	/**
	 * Runs updateFromDocument off the UI thread inside the progress dialog. onSuccess then updates
	 * the buttons, so the helper state is already current when the buttons are set.
	 */
	private void refreshView( final Document doc ) {
		if( MyApp.getApiConfig()==null )
			return;

		DialogUtils2.showProgressDialog(getActivity(),
				new DialogUtils2.BackgroundTask() {
					public void execute() throws Exception {
						geoFenceHelper.updateFromDocument( doc );
					}
					
					public void onSuccess() {
						registerButton.setText( geoFenceHelper.getRegisteredData()!=null? R.string.remove_phone:R.string.register_this_phone );
						registerButton.setVisibility(View.VISIBLE);
						// The room list applies only to a registered phone. The settings button is
						// also shown to admins with no registration.
						roomListButton.setVisibility( geoFenceHelper.getRegisteredData()!=null? View.VISIBLE:View.GONE );

						geoFencingButton.setVisibility( MyApp.getApiConfig().isAdmin() || geoFenceHelper.getRegisteredData()!=null? View.VISIBLE:View.GONE );

					}
			});
	}
	
	private void confirmUnregister() {
		DialogUtils2.showYesNoDialog(
				getActivity(), 
				getString(R.string.geofencing), 
				getString(R.string.geofencing_unregister_this_phone_question),  
				new DialogUtils2.YesNoCallback() {
					@Override
					public void onPositive() {
						/* Wyrejestrowanie geofencingu na urządzeniu mobilnym. */
						GeofenceTransitionsIntentService.removeLocation(getActivity(),MyApp.getApiConfig().getDeviceId());
						DialogUtils2.showProgressDialog(getActivity(),
								new DialogUtils2.BackgroundTask() {
									Document doc;

									@Override
									public void execute() throws Exception {
										doc=geoFenceHelper.unregisterPhone(getActivity(),geoFenceHelper.getRegisteredData());
									}

									@Override
									public void onSuccess() {
										// The unregister reply is passed on, so the refresh parses
										// it instead of making another request.
										refreshView(doc);
									}
						});
					}
					
					@Override
					public void onNegative() {
						/* ignore */
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle data) {
		View result=inflater.inflate(R.layout.fragment_location,container, false);
		videoView=result.findViewById(R.id.videoView);
		videoView.setVideoURI(Uri.parse("android.resource://"+ getActivity().getPackageName()+"/raw/2131820557"));

		videoView.setOnPreparedListener(LocationFragment::loopVideo);

		// Creating the helper here starts its last-location lookup early, so a position may be
		// ready before registration.
		geoFenceHelper=new GeoFenceHelpers( this );
		this.setHasOptionsMenu(true);

		registerButton=result.findViewById(R.id.btn_RegisterSmartPhone);
		roomListButton=result.findViewById(R.id.btn_ActivatedRoomList);
		geoFencingButton=result.findViewById(R.id.btn_GeoFencingSettings);
		// The buttons stay invisible until the first refresh decides which of them apply.
		registerButton.setVisibility(View.INVISIBLE);
		roomListButton.setVisibility(View.INVISIBLE);
		geoFencingButton.setVisibility(View.INVISIBLE);


		roomListButton.setOnClickListener(this::onRoomListClick);
		geoFencingButton.setOnClickListener(this::onGeoFencingSettingsClick);
		registerButton.setOnClickListener(this::onRegisterClick);

		result.findViewById(R.id.more_help).setOnClickListener(this::onHelpClick);

		this.needsRefresh=true;
		
		return result;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.debug("Location:FragmentLoc","onResume(). refresh = "+this.needsRefresh);
		((DeviceActivity)getActivity()).setActionBarTitle(
				R.drawable.ic_menu_white_24dp,
				getString(R.string.devmenu_location) 
				);

		// Video playback is started on every resume. Looping is enabled once the player is
		// prepared.
		videoView.start();
		if( this.needsRefresh ) {	
			this.needsRefresh=false;
			refreshView(null);
		}
	}

	@Override
	public String getTitle() {
		return getString(R.string.devmenu_location);
	}

	@Override
	public void onActivityResult(int requestCode,  int resultCode, final Intent data) {
		// Only RESULT_OK results are acted on, and only for request codes 2 and 3. Everything else
		// goes straight to the superclass.
		switch( resultCode ) {
		case Activity.RESULT_OK:
			switch(requestCode) {
			case 2:
				GeoFenceHelpers.GeoFenceData tmp= GeoFenceHelpers.readGeoFenceData(data.getExtras());
				Logger.debug(getActivity(), "Location:FragmentLoc", tmp.toString());
				// Registration does network I/O, so it runs on a plain new thread. The data is
				// read from the extras on the UI thread beforehand.
				new Thread(() -> LocationFragment.this.addPhoneInBackground(tmp)).start();
				break;

			case 3:
				GeoFenceHelpers.GeoFenceData tmp2 = GeoFenceHelpers.readGeoFenceData(data.getExtras());
				Logger.debug(getActivity(), "Location:FragmentLoc", tmp2.toString());
				new Thread(() -> LocationFragment.this.editPhoneInBackground(tmp2)).start();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
