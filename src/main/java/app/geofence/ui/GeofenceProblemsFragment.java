/*
 * Wizard step that lists device conditions that can stop geofencing from working: mobile data,
 * battery optimisation, a missing location permission and restricted background data. It shows one
 * tappable row for each problem detected. Each row hands off to GeoFenceHelpers, which opens the
 * matching system setting. On every resume the helper is rebuilt. If it reports no connectivity
 * problem, the step advances at once, so the user sees this screen only while something is wrong.
 */
package app.geofence.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.teldevio.android.app.wizard.WizardFragment;
import com.wundasmart.app.R;

import app.help.HelpLinks;

import app.location.GeoFenceHelpers;

import app.util2.Logger;

public class GeofenceProblemsFragment extends WizardFragment {

    private GeoFenceHelpers geofenceManager;

    private Button cancelButton;
    private Button okButton;
    private LinearLayout mobileDataLayout;
    private LinearLayout batteryLayout;
    private LinearLayout locationLayout;
    private LinearLayout backgroundLayout;


    private void onMobileDataClick( View view ){
        geofenceManager.openRoamingSettings();
    }

    private void onBatteryClick( View view){
        geofenceManager.requestIgnoreBatteryOptimizations();
    }

    private void onLocationClick(View view){
        geofenceManager.openAppSettings();
    }

    private void onBackgroundClick( View view){
        geofenceManager.openBackgroundDataSettings();
    }

    private void onMoreHelpClick( View view){
        // Opens the help topic for geofence problems by its key.
        HelpLinks.openHelp( getActivity(), "HELP_GeoFence_Problems");
    }

    public static GeofenceProblemsFragment newInstance() {

        return new GeofenceProblemsFragment();
    }

    private void updateUi(){
        Logger.debug( "FW_GeoFence_Problems", "udpateUI" );

        // Each row's visibility follows its own check, so several rows can show at once, and the
        // list shrinks as problems are fixed and the screen is refreshed.
        mobileDataLayout.setVisibility( geofenceManager.isMobileDataDown() ? View.VISIBLE : View.GONE);
        batteryLayout.setVisibility( geofenceManager.isBatteryRestricted() ? View.VISIBLE : View.GONE);
        locationLayout.setVisibility( geofenceManager.isPermissionMissing() ? View.VISIBLE : View.GONE);
       backgroundLayout.setVisibility(  geofenceManager.isBackgroundDataRestricted() ? View.VISIBLE : View.GONE);

    }
    private void onCancelClick( View view){
        cancel();
    }

    private void onOkClick( View view){
        // OK moves on without running the checks again, so the user can continue while problems
        // are still listed.
        goNext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.fragment_wizard_gf_problems, container, false);
        this.cancelButton = view.findViewById( R.id.btn_cancel);
        this.cancelButton.setOnClickListener( v -> {
            onCancelClick( v);
        });
        this.okButton = view.findViewById( R.id.btn_ok);
        this.okButton.setOnClickListener( v -> {
            onOkClick( v);
        });
        this.mobileDataLayout = view.findViewById(  R.id.ll_MobileData);
        this.locationLayout = view.findViewById( R.id.ll_LocationPermision);
        this.batteryLayout = view.findViewById( R.id.ll_BatteryOptimization);
        this.backgroundLayout = view.findViewById( R.id.ll_RestrictBackgroundStatus);

        // The helper is built in onCreateView so the row click handlers have a target before onResume
        // runs.
        geofenceManager = new GeoFenceHelpers( this );

        mobileDataLayout.setOnClickListener( v -> {
            onMobileDataClick( v);
        });

        batteryLayout.setOnClickListener( v -> {
            onBatteryClick( v);
        });

        locationLayout.setOnClickListener( v -> {
            onLocationClick( v);
        });

        backgroundLayout.setOnClickListener( v -> {
            onBackgroundClick( v);
        });

        view.findViewById(R.id.more_help).setOnClickListener(v -> {
            onMoreHelpClick( v);
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // Redraws the rows after a permission answer so the location row reflects the result.
        updateUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh helper is made each time the screen returns, for example from a settings page
        // that one of the rows opened.
        geofenceManager = new GeoFenceHelpers( this );
        if( geofenceManager.hasConnectivityProblem()) {
            updateUi();

        }else{
            // With no problem left, the step is skipped rather than shown empty. This also happens
            // when the user comes back after fixing the last issue.
            goNext();
        }
    }
}
