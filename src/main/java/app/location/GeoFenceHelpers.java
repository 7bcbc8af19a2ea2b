/*
 * Provides the geofencing support shared by the location screens: it starts the geofence wizard
 * with the right steps, checks the phone conditions that stop location reporting, and registers or
 * unregisters this phone with the server through location.cgi requests. Each instance is bound to
 * one fragment. Its constructor starts an asynchronous last-location lookup that
 * checkPresenceAndRegister later compares with the stored device position. updateFromDocument
 * parses the server's item list into itemCount and registeredData, which the getters expose.
 * Server registration is mirrored into the local geofence through
 * GeofenceTransitionsIntentService.
 */
package app.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import app.geo.LocationHelper;
import app.geo.LocationHelpers;
import app.geofence.ui.GeofenceItemFragment;
import app.geofence.ui.GeofenceProblemsFragment;
import app.geofence.ui.PlacePickerFragment;
import app.geofence.ui.RoomActionsFragment;
import app.geofence.ui.RoomSelectFragment;
import app.util2.Logger;
import app.util2.StringUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.ThermostatZone;
import com.teldevio.android.app.location.GeofenceTransitionsIntentService;
import com.teldevio.android.app.wizard.DeviceWizard;
import com.teldevio.android.app.wizard.WizardActivity;
import com.wundasmart.app.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GeoFenceHelpers {
	/**
	 * Supplies the activity and context for permission checks, system services and starting
	 * settings screens.
	 */
	private Fragment fragment;
	/**
	 * Stays null until the constructor's getLastLocation call succeeds, and is set back to null if
	 * that call fails.
	 */
	private Location lastLocation=null;
	/**
	 * Filled by updateFromDocument only when a matching item is found, so null means this phone is
	 * not registered.
	 */
	private GeoFenceData registeredData=null;
	/**
	 * Stays -1 until updateFromDocument runs, so a caller can tell "not loaded yet" apart from "no
	 * items".
	 */
	private int itemCount=-1;
	private FusedLocationProviderClient locationClient;
	
	/**
	 * Names longer than 32 characters are cut to their first 32, the same limit urlEncodeLimited
	 * applies when registering. A new entry starts with a 2000 m radius, no rooms selected,
	 * thisPhone set, and this phone's uid.
	 */
	static public void openAddDialog( Fragment fragment, final int requestCode, String deviceName,final boolean isFirst ) {
		if( deviceName.length()>32 ) 
			deviceName=deviceName.substring(0,32);
		
		Bundle extras=new Bundle();
		extras.putString( GeoFenceData.ARG_DEVICE_NAME,deviceName );
		extras.putFloat(GeoFenceData.ARG_DISTANCE, 2000f);
		extras.putLong(GeoFenceData.ARG_ROOMS, 0);
		extras.putBoolean(GeoFenceData.ARG_THISPHONE, true);
		
		extras.putString( GeoFenceData.ARG_UID,buildDeviceUid( fragment.getActivity() ) );

		extras.putBoolean(GeoFenceData.ARG_FIRSTTIME, isFirst);
		
		// The action string picks the wizard steps in buildWizard, and requestCode comes back to
		// the fragment's onActivityResult.
		WizardActivity.startWizardFromFragment(fragment, 50, "com.teldevio.android.app.dialogs.WundaLocationItemDialog.ACTION_ADD", extras, requestCode);
	}
	
	/**
	 * Copies the current registration into the extras so the edit steps start from the stored
	 * values. deleteEnable only travels in the extras.
	 */
	static public void openEditDialog( Fragment fragment, final int requestCode,final GeoFenceData data,boolean deleteEnable) {
		Bundle extras=new Bundle();
		extras.putString( GeoFenceData.ARG_DEVICE_NAME,data.deviceName );
		extras.putFloat(GeoFenceData.ARG_DISTANCE, data.distance);
		extras.putLong(GeoFenceData.ARG_ROOMS, data.rooms);
		extras.putBoolean(GeoFenceData.ARG_THISPHONE, data.thisPhone);
		extras.putBoolean(GeoFenceData.ARG_DELETE_ENABLE, deleteEnable);
		extras.putString( GeoFenceData.ARG_UID,data.uid );
		
		WizardActivity.startWizardFromFragment(fragment, 50, "com.teldevio.android.app.dialogs.WundaLocationItemDialog.ACTION_EDIT", extras, requestCode);
	}

	static public void openRoomActionsDialog( Fragment fragment, final int requestCode) {
		WizardActivity.startWizardFromFragment(fragment, 50, "com.teldevio.android.app.dialogs.WundaLocationItemDialog.ACTION_ROOM_ACTIONS", null, requestCode);
	}

	static public void openLocationSelectDialog( Fragment fragment, final int requestCode) {
		WizardActivity.startWizardFromFragment(fragment, 50, "com.teldevio.android.app.dialogs.WundaLocationItemDialog.ACTION_SELECT_LOCATION", null, requestCode);
	}

	/**
	 * Sends the name, distance and uid along with the rooms, so the result can be read by
	 * readGeoFenceData and registered again.
	 */
	static public void openRoomSelectDialog( Fragment fragment, final int requestCode,final GeoFenceData data) {
		Bundle extras=new Bundle();
		extras.putString( GeoFenceData.ARG_DEVICE_NAME,data.deviceName );
		extras.putFloat(GeoFenceData.ARG_DISTANCE, data.distance);
		extras.putLong(GeoFenceData.ARG_ROOMS, data.rooms);
		extras.putString( GeoFenceData.ARG_UID,data.uid );
		
		WizardActivity.startWizardFromFragment(fragment, 50, "com.teldevio.android.app.dialogs.WundaLocationItemDialog.ACTION_ROOM_SELECT", extras, requestCode);
	}
	
	/**
	 * Zwraca opis geofencingu w formacie HTML.
	 */
	public static String buildDescription( ThermostatZone geoFence ) {
		// Reads the display values of the room's "loc_out" and "loc_in" entries and returns an
		// HTML string with the name followed by LEAVE and ENTER lines in a coloured font.
		return geoFence.getName()+
			"<font color='#20A4FF'>"+
			"<br/>LEAVE: "+geoFence.getRoom().findEntry("loc_out").getDisplayValue()+
			"<br/>ENTER: "+geoFence.getRoom().findEntry("loc_in").getDisplayValue()+
			"</font>";
	}

	/**
	 * Flat value holder passed between the wizard extras, the server reply and the register
	 * requests. Fields are public and carry no checks.
	 */
	static public class GeoFenceData {
		/** Nazwa urządzenia. Max 32 znaki. */
		static public final String ARG_DEVICE_NAME="com.teldevio.android.app.wizard.geofence.ARG_DEVICE_NAME";
		
		/** Maksymalna odległość od punktu referencyjnego, po przekroczeniu której uznajemy, że na domem nikogo nie ma. */
		static public final String ARG_DISTANCE="com.teldevio.android.app.wizard.geofence.ARG_DISTANCE";
		
		/** Pokoje przypisane do urządzenia. */
		static public final String ARG_ROOMS="com.teldevio.android.app.wizard.geofence.ARG_ROOMS";
		
		/** Czy jest to rejestracja telefonu  z którego edytuje. */  
		static public final String ARG_THISPHONE="com.teldevio.android.app.wizard.geofence.ARG_THISPHONE";

		/**
		 * To pole wybiera czy da się wywołać dialog kasowania.
		 *
		 */
		static public final String ARG_DELETE_ENABLE="com.teldevio.android.app.wizard.geofence.ARG_DELETE_ENABLE";
		
		/** ID urządzenia: "0000000000000000" + ANDROID_ID. */
		static public final String ARG_UID="com.teldevio.android.app.wizard.geofence.ARG_UID";

		static public final String ARG_FIRSTTIME="com.teldevio.android.app.wizard.geofence.ARG_FIRSTTIME";
		
		/** Maksymalna odległość w metrach do końca strefy. */ 
		public float distance;
		
		/** Nazwa urządzenia. */
		public String deviceName;
		
		/** Pokoje przypisane do urządzenia. */
		public long rooms;
		
		/** Czy rejestruje ten telefon. */
		public boolean thisPhone;
		

		/** ID urządzenia z przedrostkiem "0000000000000000". */
		public String uid;
		
		
		@Override
		public String toString() {
			return "GeoFenceData{" +
					"name='" + deviceName + '\'' +
					", distance=" + distance +
					", rooms=" + rooms +
					", uid='" + uid + '\'' +
					'}';
		}
	}
	
	/**
	 * Reads name, distance, rooms and uid only. thisPhone is not read and stays false, and a
	 * missing distance or rooms key yields 0.
	 */
	static public GeoFenceData readGeoFenceData( Bundle extras ) { 
		GeoFenceData result=new GeoFenceData();
		result.deviceName=extras.getString(GeoFenceData.ARG_DEVICE_NAME);
		result.distance=extras.getFloat(GeoFenceData.ARG_DISTANCE);
		result.rooms=extras.getLong(GeoFenceData.ARG_ROOMS);
		result.uid=extras.getString(GeoFenceData.ARG_UID);
		
		return result;
	}
	
	
	/**
	 * Android 10 (Q) and later also need ACCESS_BACKGROUND_LOCATION for geofence reporting while
	 * the app is not in the foreground.
	 */
	static public String[] requiredPermissions() {
		if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q )
			return new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_BACKGROUND_LOCATION
			};
		
		return new String[] {
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
		};
	}
	
	/**
	 * The uid is 16 zeros followed by the device's ANDROID_ID. It identifies this phone in every
	 * location.cgi request.
	 */
	static public String buildDeviceUid( Context ctx ) {
		return "0000000000000000" + Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
	}
	
	/**
	 * The problems step always comes first. A null or unknown action yields a wizard with only
	 * that step.
	 */
	static public DeviceWizard buildWizard(Context ctx, Intent intent ) {

		String title=ctx.getString( R.string.txt_geo_location );
		final DeviceWizard wiz=new DeviceWizard( title );

		wiz.addStep(GeofenceProblemsFragment.newInstance());
		if( intent.getAction()!=null ) {
			if (intent.getAction().equals("com.teldevio.android.app.dialogs.WundaLocationItemDialog.ACTION_ADD")) {
				wiz.addStep(GeofenceItemFragment.newInstance());
				// Only an admin adding the first item also picks the place and the room actions.
				// Everyone else adding goes straight to room selection.
				if( MyApp.getApiConfig().isAdmin() && intent.getBooleanExtra(GeoFenceData.ARG_FIRSTTIME,false) ) {
					wiz.addStep(PlacePickerFragment.newInstance());
					wiz.addStep(RoomActionsFragment.newInstance());
				}
				wiz.addStep(RoomSelectFragment.newInstance());
			} else if (intent.getAction().equals("com.teldevio.android.app.dialogs.WundaLocationItemDialog.ACTION_EDIT")) {
				wiz.addStep(GeofenceItemFragment.newInstance());
			} else if( intent.getAction().equals("com.teldevio.android.app.dialogs.WundaLocationItemDialog.ACTION_SELECT_LOCATION") ) {
				wiz.addStep( PlacePickerFragment.newInstance() );
			} else if( intent.getAction().equals("com.teldevio.android.app.dialogs.WundaLocationItemDialog.ACTION_ROOM_SELECT") ) {
				wiz.addStep( RoomSelectFragment.newInstance() );
			} else if( intent.getAction().equals("com.teldevio.android.app.dialogs.WundaLocationItemDialog.ACTION_ROOM_ACTIONS") ) {
				wiz.addStep( RoomActionsFragment.newInstance() );
			}
		}

		return wiz;
	}

	/**
	 * Starts the location lookup only when fine or coarse location is granted. Without either,
	 * lastLocation stays null.
	 */
	public GeoFenceHelpers(Fragment fragment ) {
		this.fragment=fragment;
		
		locationClient= LocationServices.getFusedLocationProviderClient(fragment.getActivity());
		if( (ActivityCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=PackageManager.PERMISSION_GRANTED) &&
			(ActivityCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) !=PackageManager.PERMISSION_GRANTED) ) {
			Logger.debug("GeoFenceHelpers","Brak uprawnień do sprawdzenia aktualnej lokalizacji.");
		} else {
			// The success listener is tied to the activity, so it stops being delivered once the
			// activity stops. The failure listener has no such scope.
			locationClient.getLastLocation()
			.addOnFailureListener(this::onLocationError)
			.addOnSuccessListener(fragment.getActivity(),this::onLocationReceived);
		}

	}

	private void onLocationError( Exception ex ) {
		lastLocation=null;
		Logger.debug("GeoFenceHelpers","Aktualna lokalizacja telefonu nie jest znana, błąd: "+ex.getMessage());
	}

	private void onLocationReceived( Location location ) {
		lastLocation=location;
		Logger.debug("GeoFenceHelpers","Ostatnia lokalizacja telefonu to: "+lastLocation);
	}

	/**
	 * Any exception while starting the settings screen, such as a missing handler activity, is
	 * only logged.
	 */
	public void openRoamingSettings() {
		try {
			Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
			fragment.startActivity(intent);
		} catch( Exception ex ) {
			Logger.error("GeoFenceHelpers",ex.getLocalizedMessage());
		}					
	}

	public void openBackgroundDataSettings() {
		try {
			// The package URI opens the Data Saver exception screen for this app rather than a
			// general list.
			Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:"+fragment.getActivity().getPackageName() ));
            fragment.startActivity(intent);
		} catch( Exception ex ) {
			Logger.error("GeoFenceHelpers",ex.getLocalizedMessage());
		}
	}

	/**
	 * Returns true when the system does not exempt this app from battery optimisation. Before
	 * Android 6 (M) no such restriction exists, so it returns false.
	 */
	public boolean isBatteryRestricted() {
		if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ) {
			PowerManager pm = (PowerManager) fragment.getActivity().getSystemService(Context.POWER_SERVICE);
			String packageName = fragment.getActivity().getPackageName();
			return !pm.isIgnoringBatteryOptimizations(packageName);
		}

		return false;
	}

	public boolean isPermissionMissing() {
		String[] requirePermissions= requiredPermissions();
		boolean result=false;
		// Checks every permission without stopping early. One denied permission is enough to
		// return true.
		for( String p:requirePermissions ) {
			if( ActivityCompat.checkSelfPermission(fragment.getActivity(),p)!=PackageManager.PERMISSION_GRANTED )
				result=true;
		}
		return result;
	}

	public boolean isMobileDataDown() {
		ConnectivityManager connectivityManager =(ConnectivityManager)fragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		Network[] list=connectivityManager.getAllNetworks();
		boolean result=false;
		// Returns true unless at least one network of mobile type reports connected. An empty
		// network list also counts as down.
		for (Network nw : list) {
			NetworkInfo nwi=connectivityManager.getNetworkInfo(nw);
			if (nwi.getType() == ConnectivityManager.TYPE_MOBILE)
				result|=nwi.isConnected();
		}
		return !result;
	}

	public boolean isBackgroundDataRestricted() {

		// Data Saver (restrict background) status exists only from Android 7 (N). ENABLED means
		// background data is blocked for this app.
		if( Build.VERSION.SDK_INT< Build.VERSION_CODES.N )
			return false;
		
		ConnectivityManager connectivityManager =(ConnectivityManager)fragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        return connectivityManager.getRestrictBackgroundStatus()==ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;

	}

	public int getItemCount() {
		return itemCount;
	}

	public String getDeviceUid() {
		return buildDeviceUid(fragment.getActivity());
	}

	public GeoFenceData getRegisteredData() {
		return registeredData;
	}


	/**
	 * Checks run in this order and the first failing one returns true. Permissions come before
	 * battery, background data and mobile data.
	 */
	public boolean hasConnectivityProblem() {
 		if( isPermissionMissing() )
 			return true;

 		if( isBatteryRestricted() )
 			return true;
 		
 		if( isBackgroundDataRestricted() )
 			return true;
 			
 		if( isMobileDataDown() ) 
 			return true;

 		return false;
	}

	/**
	 * When the config is missing or offline, it returns without touching itemCount or
	 * registeredData, so the previous values remain.
	 */
	public void updateFromDocument( Document doc ) throws ApiException {
		if( MyApp.getApiConfig()==null )
			return;
		
		if( MyApp.getApiConfig().isOffline() )
			return;

		// A null doc means "fetch now". Callers that already hold a register or unregister reply
		// pass it in to avoid a second request.
		if(doc==null)
			doc=MyApp.getApiConfig().fetchXml("location.cgi?uid="+getDeviceUid());
		
		NodeList list=doc.getElementsByTagName("item");
		// Counts every item, not only this phone's, so itemCount reflects all registered phones.
		itemCount=list.getLength();
		for( int i=0 ; i<list.getLength() ; i++ ) {			
			Element e=(Element)list.item(i);
			// Only items the server marks with current="1" are considered. The first one with a
			// positive distance wins and ends the method.
			if( !e.hasAttribute("current") || !e.getAttribute("current").equals("1") )
				continue;
			
				LocationHelpers locationHelpers=new LocationHelpers( fragment.getActivity() );
				{
					float distance=0;
					// A distance above 0 is taken as a usable local geofence for the device.
					// Otherwise the server entry is unregistered and the loop goes on.
					distance=locationHelpers.getDistance( MyApp.getApiConfig().getDeviceId() );

					if( distance>0 ) {
						GeoFenceData data=new GeoFenceData();
						data.uid=getDeviceUid();
						
						data.deviceName= StringUtils.unescape( e.getAttribute("name") );
						// A non-numeric rooms attribute throws NumberFormatException out of this
						// method.
						data.rooms=Integer.parseInt(e.getAttribute("rooms"));
						// This is always true here, because items without current="1" were skipped
						// above.
						data.thisPhone=(e.hasAttribute("current") && e.getAttribute("current").equals("1" ));
						// A missing dist attribute is stored as NaN rather than 0, so later
						// comparisons with it are false.
						data.distance=e.hasAttribute("dist")?Integer.parseInt(e.getAttribute("dist")):Float.NaN;
						
						registeredData=data;
						return;
						
					} else {
						Logger.error("GeoFenceHelpers","Tego telefonu nie ma w bazie !!!!");
						MyApp.getApiConfig().fetchXml("location.cgi?unregister&uid="+getDeviceUid());
					}
				}
		} /* for() */

		// Reached when no current item qualified, which marks this phone as unregistered.
		registeredData=null;
	}
	

	/**
	 * Sprawdza, czy telefon jest w strefie, i rejestruje go w centralce.
	 * @param geoFenceData dane urządzenia.
	 * @return null w razie błędu.
	 */
	public Document checkPresenceAndRegister( Context ctx, GeoFenceData geoFenceData ) {
		if( MyApp.getApiConfig()==null )
			return null;
		
		if( MyApp.getApiConfig().isOffline() )
			return null;

		// Presence is reported as 0 unless the distance check below succeeds.
		boolean stat=false;

		try {
			// Device 0's device_location entry is parsed into a Location. Any exception here or in
			// distanceTo is caught and leaves stat false.
			Location pos = LocationHelper.parse(MyApp.getApiConfig().findDevice(0).findEntry("device_location").getRawValue()).toLocation();
			Logger.debug("GeoFenceHelpers","Pozycja centralki: "+pos);

			float distance = pos.distanceTo(this.lastLocation);
			// Example: the phone is 1500 m from the stored position and the declared radius is
			// 2000, so stat is true and presence=1. At 2500 m, presence=0.
			if( distance< geoFenceData.distance )
				stat=true;

			Logger.debug("GeoFenceHelpers","Pozycja aktualna telefonu jest znana. "+
			" Odległość:  "+distance+
					", deklarowana odległość: "+geoFenceData.distance+
					", Aktualny stan: "+stat);
		} catch( Exception ex ) {
			ex.printStackTrace();
			Logger.error("GeoFenceHelpers",ex.getMessage());
		}

		try {
			String line=
				"location.cgi?"+
				"register"+
				"&uid="+getDeviceUid()+
				"&name="+ StringUtils.urlEncodeLimited(geoFenceData.deviceName,32)+
				"&rooms="+geoFenceData.rooms+
				"&dist="+(int)geoFenceData.distance+
				"&presence="+(stat?"1":"0");

			Logger.debug("GeoFenceHelpers","Rejestrowanie tego telefonu. "+line+", Aktualny stan: "+stat);

			Document result=MyApp.getApiConfig().fetchXml(line);

			/*
			 * Rejestracja geofencingu lokalnego.
			 */
			NodeList list=result.getElementsByTagName("item");
			// The local geofence is updated for items marked current or carrying this phone's uid.
			// The stored position sets the centre and stat sets the initial inside state. If the
			// position is invalid, the local geofence is removed instead.
			for( int i=0 ; i<list.getLength() ;i++ ) {
				Element e=(Element)list.item(i);
				if( (e.hasAttribute("current") && e.getAttribute("current").equals("1")) || (e.hasAttribute("uid") && e.getAttribute("uid").equals(getDeviceUid()) ))  {

					LocationHelper lh= LocationHelper.parse(MyApp.getApiConfig().findDevice(0).findEntry("device_location").getRawValue());
					
					if( lh.isValid() )
						GeofenceTransitionsIntentService.setLocation(ctx, MyApp.getApiConfig().getDeviceId(), lh.getLatitude(), lh.getLongitude(), geoFenceData.distance,stat );
					else
						GeofenceTransitionsIntentService.removeLocation(ctx,MyApp.getApiConfig().getDeviceId());
				}
			} //for

			return result;
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * The lint suppression covers the direct request for an optimisation exemption. Failures to
	 * start the dialog are only logged.
	 */
	@SuppressLint("BatteryLife")
	public void requestIgnoreBatteryOptimizations() {
		try {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + fragment.getActivity().getPackageName()));
			fragment.startActivity(intent);
		} catch( Exception ex ) {
			Logger.error("GeoFenceHelpers",ex.getLocalizedMessage());
		}
	}


	/**
	 * Sends the same register request but without presence and with the uid stored in the data. It
	 * leaves the local geofence unchanged.
	 */
	public Document updateRegistration(Context ctx, GeoFenceData geoFenceData) throws ApiException {
		String line=
				"location.cgi?"+
						"register"+
						"&uid="+geoFenceData.uid+
						"&name="+ StringUtils.urlEncodeLimited(geoFenceData.deviceName,32)+
						"&rooms="+geoFenceData.rooms+
						"&dist="+(int)geoFenceData.distance;

		Logger.debug("GeoFenceHelpers","Aktualizajca danych telefonu. "+line);
		return MyApp.getApiConfig().fetchXml(line);
	}

	/**
	 * The local geofence is removed only after the server call returns, and only when the data
	 * describes this phone. If fetchXml throws, the local geofence remains.
	 */
	public Document unregisterPhone(Context ctx, GeoFenceData geoFenceData) throws ApiException {
		String line=
				"location.cgi?"+
						"unregister"+
						"&uid="+geoFenceData.uid;

		Logger.debug("GeoFenceHelpers","Wyrejestrowanie telefonu. "+line+", geoFenceData: "+geoFenceData.toString());
		Document result=MyApp.getApiConfig().fetchXml(line);

		if( geoFenceData.thisPhone ) {
			GeofenceTransitionsIntentService.removeLocation(ctx, MyApp.getApiConfig().getDeviceId());
		}

		return result;
	}


	/* otwiera ustawienia z uprawnieniami androida */
	public void openAppSettings() {
		// From Android 11 (R) the app details screen is opened so the user can grant the
		// background permission there. Older versions ask for all required permissions directly,
		// with request code 0.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
			Intent intent=new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:"+fragment.getContext().getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			fragment.startActivity(intent);
		} else fragment.requestPermissions(requiredPermissions(),0);


	}


}
