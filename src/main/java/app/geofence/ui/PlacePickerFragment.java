/*
 * Wizard step where the user picks a location on a map. Once the map is ready, it shows any
 * location already stored in device 0's device_location entry. A tap then places or moves a single
 * draggable marker. Set Location encodes the marker position with LocationHelper and writes it to
 * register 0 under device_location while a progress dialog shows. The wizard advances from the
 * task's onSuccess callback.
 */
package app.geofence.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import app.dialog.DialogUtils2;
import app.geo.LocationHelper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.wizard.WizardFragment;
import com.wundasmart.app.R;

public class PlacePickerFragment extends WizardFragment
        implements OnMapReadyCallback {

    private GoogleMap map;

    /**
     * Null until the first placement. After that, the one marker is moved rather than replaced,
     * and its position is what gets saved.
     */
    private Marker marker = null;
    private Button setLocationButton;
    private BitmapDescriptor markerIcon;

    private void onSetLocationClick( View view){
        saveDeviceLocation();
    }

    public static PlacePickerFragment newInstance() {
        return new PlacePickerFragment();
    }

    private void saveDeviceLocation() {
        // With no marker, nothing is saved and the step stays open.
        if (marker != null) {
            // The encoded position is captured before the dialog starts, so the saved value is
            // where the marker was at the moment of the click.
            String deviceLocation = LocationHelper.encode(marker.getPosition().latitude, marker.getPosition().longitude);
            DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {
                @Override
                public void execute() throws ApiException {
                    MyApp.getApiConfig().setRegisterValue(0 , "device_location", deviceLocation );
                }
                @Override
                public void onSuccess() {
                    goNext();
                }
            });
        }
    }

    
    private void placeMarker(LatLng pos) {
        if( marker == null) {
            // The anchor (0.5, 1.0) puts the bottom centre of the marker image on the point, so a
            // pin's tip marks the spot.
            marker =  map.addMarker(new MarkerOptions().position( pos ).draggable( true ).anchor( 0.5f, 1.0f ) );
        }else {
            marker.setPosition(pos);
        }

        // Enabling the button here covers both the stored location and a user tap.
        setLocationButton.setEnabled( true );

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.activity_place_picker, container, false);
        this.setLocationButton = view.findViewById( R.id.btn_set_lcoation);
        // Disabled until a marker exists, because saving needs a position.
        setLocationButton.setEnabled( false);
        this.setLocationButton.setOnClickListener( v -> {
            onSetLocationClick( v);
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The map arrives later, in onMapReady; everything that uses map waits until then.
        mapFragment.getMapAsync( this );
        markerIcon = BitmapDescriptorFactory.fromResource( R.drawable.ic_geofencing);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                setLocationButton.setEnabled( true );
            }

        });

        // Any failure while reading or parsing the stored entry is ignored. The map then starts
        // without a marker, and the user must tap to place one.
        try {
            String json = MyApp.getApiConfig().findDevice( 0 ).findEntry("device_location").getRawValue();
            LocationHelper loc = LocationHelper.parse(json);

            Location l = loc.toLocation();
            if( l != null) {
                LatLng pos = new LatLng( l.getLatitude(), l.getLongitude());
                placeMarker( pos );
                // Zoom level 17 moves the camera in close on the stored point.
                map.moveCamera( CameraUpdateFactory.newLatLngZoom(pos, 17.0f) );
            }
        }catch (Exception e){

        }

        map.setOnMapClickListener( position -> {
            placeMarker( position );
        });

        // The my-location layer needs fine or coarse location permission. Without either one it
        // stays off, and no permission request is made here.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION )
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION )
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        map.setMyLocationEnabled(true);

    }
}
