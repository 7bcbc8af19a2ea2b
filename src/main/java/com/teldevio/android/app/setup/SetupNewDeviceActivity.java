/*
 * Runs a first-time setup sequence for a connected device, then offers buttons to install devices
 * or add a room. On first creation, loadDeviceItems builds a list of register entries, and
 * configureNextDevice shows one single-choice dialog per entry. Each answer is stored in its entry
 * and the next entry is shown. After the last one, finishSetup sends all answers in one register
 * batch and reveals the card holding the buttons. Both buttons act only while the API config is
 * connected. The add-device callback either reopens the dialog with relay devices or starts
 * WizardActivity for the chosen type.
 */
package com.teldevio.android.app.setup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import app.dialog.AddDeviceDialogFragment;
import app.dialog.DialogUtils2;
import app.util2.Logger;
import app.util2.StringUtils;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.Register;
import com.teldevio.android.app.rooms.add.AddNewRoomActivity;
import com.teldevio.android.app.wizard.WizardActivity;
import com.wundasmart.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Kreator/wizard dodawania nowego devica.
 */
public class SetupNewDeviceActivity extends AppCompatActivity implements AddDeviceDialogFragment.DeviceAddListener{

    /**
     * Pairs a register with the dialog title shown for it; selectedValue stays null until the user
     * picks an option in that entry's dialog.
     */
    class DeviceEntry {
        Register device;
        String title;
        String selectedValue;
        public DeviceEntry(Register device, String title) {
            this.device = device; this.title = title;
        }

    }



    private TextView deviceNameText;
    private CardView cardView;
    /**
     * Holds DeviceEntry objects in the order their dialogs are shown; currentIndex is the position
     * of the next entry to show, so it equals the count of entries already shown.
     */
    private ArrayList deviceItems = new ArrayList();
    int currentIndex = 0;


    /**
     * useRelays is false from the install button and true when the previous dialog returned the
     * "MORE" action.
     */
    private void showAddDeviceDialog(boolean useRelays) {
        AddDeviceDialogFragment.newInstanceWithHelpId(this,
                1,
                null, getString(R.string.add_device),
                AddDeviceDialogFragment.getRelayDevices(this, useRelays)).show(getSupportFragmentManager(), "");
    }


    /**
     * Each register option becomes a dialog item whose id is the option key. An option starts
     * selected when its key equals the unescaped raw register value, so with keys A and B and a
     * stored value of B, B is preselected.
     */
    private void showDevicePicker(final DeviceEntry entry) {

        List items = new ArrayList();
        for (int i = 0; i < entry.device.getOptions().size(); i++) {
            Register.Choice choice = (Register.Choice) entry.device.getOptions().get(i);
            items.add(new DialogUtils2.MultiSelectItem(choice.key,
                    choice.key.equals(StringUtils.unescape(entry.device.getRawValue())),
                    choice.label));
        }

        DialogUtils2.showSingleChoiceDialog(this,entry.device.description, entry.title,
                null, getString(R.string.next), items, item -> onDeviceSelected(entry, item));

    }

    /**
     * The dialog's selection callback is the only path that advances the sequence, so the next
     * dialog or the final batch follows a user choice.
     */
    private void onDeviceSelected(DeviceEntry entry, DialogUtils2.MultiSelectItem item) {
        entry.selectedValue = item.id;
        configureNextDevice();
    }

    /**
     * When the config is missing or disconnected, the click does nothing.
     */
    private void onInstallClick(View v) {
        if (MyApp.getApiConfig() != null && MyApp.getApiConfig().isConnected()) {
            showAddDeviceDialog(false);
        }
    }

    private void onAddRoomClick(View v) {
        if (MyApp.getApiConfig()!= null&&MyApp.getApiConfig().isConnected()) {
            Intent intent = new Intent(this,AddNewRoomActivity.class);
            addRoomLauncher.launch(intent);
        }
    }

    /**
     * Registered in a field initializer because registerForActivityResult has to be called before
     * the activity reaches the STARTED state.
     */
    androidx.activity.result.ActivityResultLauncher addRoomLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
        @Override
        public void onActivityResult(Object result) {
            handleResult((androidx.activity.result.ActivityResult) result);
        }

        public void handleResult(androidx.activity.result.ActivityResult activityResult) {

            // A RESULT_OK result only writes a debug log; other result codes are ignored.
            if (activityResult.getResultCode() == Activity.RESULT_OK) {
                Intent resultIntent = activityResult.getData();
                Logger.debug("SetupNewDeviceActivity","onActivityResult");
            }
        }
    });


    /**
     * Trace with two entries: the first call shows entry 0 and sets the index to 1. The first
     * answer shows entry 1 and sets it to 2. The second answer finds 2 equal to the size and calls
     * finishSetup.
     */
    private void configureNextDevice() {
        if (currentIndex < deviceItems.size()) {
            showDevicePicker((DeviceEntry) deviceItems.get(currentIndex));
            currentIndex++;
        } else {
            finishSetup();

        }
    }

    /**
     * The batch always starts with the "setup" register on number 0 set to "1". Then it adds one
     * write per entry, using that register's parent number, tid and the chosen value.
     */
    private void finishSetup() {
        DialogUtils2.showProgressDialog(this, new DialogUtils2.BackgroundTask() {
            @Override
            public void execute() throws Exception {
                DeviceApi.RegisterBatch batch = new DeviceApi.RegisterBatch();
                batch.add(0,"setup","1");
                for (DeviceEntry entry: (ArrayList<DeviceEntry>) deviceItems) {
                    batch.add(entry.device.parent.number, entry.device.tid, entry.selectedValue);
                }
                MyApp.getApiConfig().setRegisters(batch);
            }

            @Override
            public void onSuccess() {
                // The card was hidden in onCreate and is made visible only from this success
                // callback.
                cardView.setVisibility(View.VISIBLE);
            }
        });

    }

    protected void loadDeviceItems() {
        // The timezone entry is always added first; this requires getApiConfig to be non-null when
        // setup starts.
        deviceItems.add(new DeviceEntry(MyApp.getApiConfig().getRegister(0,"localtimezone"), getString(R.string.first_setup_select_timezone)));
        // The 4-channel configuration entry is added only when hs_channel exists and parses to 3;
        // an unparsable value falls back to 0 and skips it.
        if (MyApp.getApiConfig().getRegister(0,"hs_channel") != null && MyApp.getApiConfig().getRegister(0,"hs_channel").parseIntValue(0) == 3) {
            deviceItems.add(new DeviceEntry(MyApp.getApiConfig().getRegister(0,"hs_ch4_config"), getString(R.string.first_setup_select_4ch_configuration)));
        }
        // Resets the index so the sequence starts at the first entry.
        currentIndex = 0;
        configureNextDevice();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_new_device);
        // Wlacz blokade wygaszacza
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Nie pozwala na zmiane orientacji ekranu
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        deviceNameText = findViewById(R.id.txt_DeviceName);
        cardView = findViewById(R.id.cardview);

        // The action bar is used without a null check here, so the layout theme must provide one.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Wskazania inicjalne
        if (savedInstanceState == null) {
            // Runs only on first creation, so a recreated activity does not rebuild the list or
            // restart the dialogs.
            cardView.setVisibility(View.INVISIBLE);
            loadDeviceItems();
        }

        findViewById(R.id.btn_install_devices).setOnClickListener((v) -> onInstallClick(v));
        findViewById(R.id.btn_add_room).setOnClickListener((v) -> onAddRoomClick(v));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home closes the screen, but the item is still passed to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshed on every resume so the name shown follows the current config.
        if (MyApp.getApiConfig() != null) {
            deviceNameText.setText(MyApp.getApiConfig().getDeviceName());
        }

    }

    @Override
    public void onDeviceAdded(boolean installKeypad, String action) {

        // A declined install does nothing. "MORE" reopens the dialog listing relay devices. Any
        // other action goes through getSchemaIdForType, and an unknown type yields -1, which
        // WizardActivity's default case turns into an immediate finish.
        if (installKeypad) {
            if (action.equals("MORE")) {
                showAddDeviceDialog(true);
            } else {
                WizardActivity.startWizard(this, WizardActivity.getSchemaIdForType(action), 3);
            }
        }
    }

}
