/*
 * Runs the hub or system-transfer flow and returns the resulting device name to its caller. On
 * first creation it shows a device-choice dialog. The chosen action starts WizardActivity under
 * REQUEST_ADD_DEVICE. A successful result either finishes with the device name or first runs the
 * quick guide under REQUEST_SHOW_GUIDE. deviceName is kept across recreation so it survives the
 * guide step.
 */
package com.teldevio.android.app.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.AddDeviceDialogFragment;

import com.teldevio.android.app.DeviceListActivity;
import com.wundasmart.app.R;

/**
 * Kreator/wizard dodawania nowego devica.
 * Dodaje HUB 1.4/2.0/Switch, transferuje system
 */
public class NewDeviceWizardActivity extends AppCompatActivity implements AddDeviceDialogFragment.DeviceAddListener{

    private static final int REQUEST_ADD_DEVICE = 1;
    private static final int REQUEST_SHOW_GUIDE = 2;
    private static final String STATE_DEVICE_NAME = "state_device_name";
    /**
     * Set from the add-device result and read again after the guide, so it spans two activity
     * results.
     */
    private String deviceName = "";

    public static void startFromDeviceList(DeviceListActivity activity) {
        // Request code 1, so the caller receives the device name in its onActivityResult for that
        // code.
        activity.startActivityForResult(new Intent(activity, NewDeviceWizardActivity.class), 1);
    }

    private void finishWithDeviceName(String deviceName) {
        Intent data = new Intent();
        // The same extra key that the add-device wizard's result is read with, so callers read the
        // name under one key.
        data.putExtra("com.wundasmart.app.DATA_DEVICE_NAME", deviceName);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ADD_DEVICE:
                // Dzialanie kreatora dodawania zostalo wykonane
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Pobiera nazwe
                    deviceName = data.getStringExtra("com.wundasmart.app.DATA_DEVICE_NAME");
                    // When the wizard asks for the guide, the name is stored first and returned
                    // only after the guide closes.
                    if (data.getBooleanExtra("ARG_SHOW_QUIDE",false)) {
                        WizardActivity.startWizard(this, WizardActivity.ID_QUICK_GUIDE, REQUEST_SHOW_GUIDE);
                    } else {
                        finishWithDeviceName(deviceName);
                    }
                } else {
                    // Przerwa
                    setResult(Activity.RESULT_CANCELED);
                    // Any non-OK result, or an OK result without data, cancels the whole flow.
                    finish();
                }
                break;
            case REQUEST_SHOW_GUIDE:
                // The stored name is returned whatever result code the guide reports.
                finishWithDeviceName(deviceName);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_device_wizard);

        if (savedInstanceState == null) {
            // Pokazuje dialog z wyborem sterownika
            AddDeviceDialogFragment.newInstance(this,
                    1,
                    R.integer.SupportPage_HowToAddSystem, getString(R.string.add_system_device),
                    AddDeviceDialogFragment.getHubDevices(this)).show(getSupportFragmentManager(), "");

        } else {
            // Restores the name saved in onSaveInstanceState, defaulting to an empty string.
            deviceName = savedInstanceState.getString(STATE_DEVICE_NAME, "");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_DEVICE_NAME, deviceName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDeviceAdded(boolean installAccepted, String action) {

        // Each known action maps to one wizard schema; any other accepted action starts nothing
        // and leaves this activity open.
        if (installAccepted) {
            // Uruchamia kreator dodawania okreslonego typu
            switch (action) {
                case "HUB2.0":
                    WizardActivity.startWizard(this, WizardActivity.ID_HUB_20,
                            REQUEST_ADD_DEVICE);
                    break;
                case "HUB1.4":
                    WizardActivity.startWizard(this, WizardActivity.ID_HUB_14,
                            REQUEST_ADD_DEVICE);
                    break;
                case "TRANSFER_CODE":
                    WizardActivity.startWizard(this, WizardActivity.ID_SYSTEM_TRANSFER,
                            REQUEST_ADD_DEVICE);
                    break;
                case "LORMEDEX":
                    WizardActivity.startWizard(this, WizardActivity.ID_HUB_SWITCH,
                            REQUEST_ADD_DEVICE);
                    break;
            }
        } else {
            // Finishing without setResult returns the default RESULT_CANCELED to the caller.
            finish();
        }

    }


}
