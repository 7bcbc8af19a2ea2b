/*
 * Hosts a multi-step wizard whose steps are fragments held in a DeviceWizard chosen by a schema
 * id. onCreate reads the id from the intent extras and builds the matching wizard. For some device
 * types it also adds slot-type and name extras. In video-only mode it reduces the wizard to link
 * screens, then shows the first step. Step fragments move the wizard with goNext, goBack and
 * goToScreen, which hop to the main thread, update currentStep and swap the fragment in with a
 * direction-dependent animation. The flow ends in finishWithAction, which returns the shared
 * extras as an OK result, or in cancelWizard.
 */
package com.teldevio.android.app.wizard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.location.GeoFenceHelpers;
import app.util2.Logger;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceInfo;
import com.wundasmart.app.R;

/**
 * Kreator/wizard dodawania nowego devica.
 * Dodaje HUB 1.4/2.0/Switch, transferuje system
 */
public class WizardActivity extends AppCompatActivity {

    /**
     * Schema ids passed under ARG_SCHEMA_TYPE and switched on in onCreate; getSchemaIdForType maps
     * device type strings onto the BT, TH, HB and BP ids.
     */
    public static final int ID_HUB_SWITCH = 3;
    public static final int ID_HUB_14 = 1;
    public static final int ID_HUB_20 = 2;
    public static final int ID_SYSTEM_TRANSFER = 4;
    public static final int ID_QUICK_GUIDE = 51;
    public static final int ID_GEOFENCE_ENABLE = 50;
    public static final int ID_BT1 = 9;
    public static final int ID_BT4 = 10;
    public static final int ID_BT5 = 11;
    public static final int ID_BT6 = 12;
    public static final int ID_TH2 = 13;
    public static final int ID_TH3 = 14;
    public static final int ID_HB1 = 20;
    public static final int ID_HB5 = 21;
    public static final int ID_BP1 = 30;
    public static final int ID_BP5 = 31;

    /**
     * Keys stored in the shared extras bundle that step fragments read through getExtras.
     */
    public static final String ARG_SCHEMA_TYPE = "ARG_SCHEMA_TYPE";
    public static final String ARG_VIDEO_ONLY = "ARG_VIDEO_ONLY";
    public static final String ARG_SKIP_SCREEN_ID = "ARG_SKIP_SCREEN_ID";

    public static final String ARG_DEVICE_NAME = "ARG_DEVICE_NAME";
    public static final String ARG_DEVICE_SLOT_TYPE = "ARG_DEVICE_SLOT_TYPE";
    public static final String ARG_ROOM_ID = "ARG_ROOM_ID";

    /**
     * currentStep indexes the wizard's steps. extras is replaced by the intent's bundle in
     * onCreate, is shared with fragments by reference, and is the payload of finishWithAction.
     */
    int currentStep = 0;
    DeviceWizard wizard = null;
    Bundle extras = new Bundle();


    /**
     * Wpisuje nowy fragment i wykonuje animacje przejscia
     */
    private void showStep(boolean animated, final boolean forward, final WizardFragment fragment) {
            // Forward moves use slide_in_left/slide_out_right and backward moves use the reverse
            // pair; the first step is shown unanimated. Steps are not added to the back stack, so
            // moving between them goes only through currentStep. Committing with state loss avoids
            // an exception when the state is already saved, and any IllegalStateException is
            // logged and swallowed.
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (animated) {
                    if (forward) {
                        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                    } else {
                        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
                transaction.replace(R.id.fragment_container, fragment);
                transaction.runOnCommit(new Runnable() {
                    @Override
                    public void run() {
                        onStepDetached();
                    }
                });
                transaction.commitAllowingStateLoss();
                getSupportActionBar().setTitle(wizard.getDeviceName());
            } catch (IllegalStateException e) {
                Logger.error("WizardActivity","changeFragment()",e);
            }

    }


    /**
     * Puts only the schema id in the extras; the result comes back to the caller under
     * requestCode.
     */
    public static void startWizard(Activity context, int schemaType, int requestCode) {
        Intent intent = new Intent(context, WizardActivity.class);
        intent.putExtra(ARG_SCHEMA_TYPE, schemaType);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * The schema id is put after the caller's extras, so it overrides any ARG_SCHEMA_TYPE already
     * in that bundle.
     */
    public static void startWizardWithAction(Activity context, int schemaType, String action, Bundle extras,int requestCode) {
        Intent intent = new Intent(context, WizardActivity.class);
        if (action != null) {
            intent.setAction(action);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(ARG_SCHEMA_TYPE, schemaType);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Started from the fragment, so the result is delivered to that fragment's onActivityResult.
     */
    public static void startWizardForRoom(Fragment context, int schemaType, int roomId, int requestCode) {
        Intent intent = new Intent(context.getContext(), WizardActivity.class);
        intent.putExtra(ARG_SCHEMA_TYPE, schemaType);
        intent.putExtra(ARG_ROOM_ID, roomId);
        context.startActivityForResult(intent, requestCode);
    }
    /**
     * Same as startWizardWithAction, but launched from a fragment, which then receives the result.
     */
    public static void startWizardFromFragment(Fragment context, int schemaType, String action, Bundle extras,int requestCode) {
        Intent intent = new Intent(context.getActivity(), WizardActivity.class);
        if (action != null) {
            intent.setAction(action);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(ARG_SCHEMA_TYPE, schemaType);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Several device types share one schema; for example "HB6V" returns ID_HB5 (21). Unknown types
     * log a warning and return -1, which onCreate treats as having no schema.
     */
    public static int getSchemaIdForType(String deviceName) {
        switch (deviceName) {
            case "HB1":
            case "HB2":
            case "HB3":
                return WizardActivity.ID_HB1;
            case "HB5":
            case "HB6":
            case "HB6V":
                return WizardActivity.ID_HB5;
            case "BT1":
            case "BTExt":
                return WizardActivity.ID_BT1;
            case "BT4":
                return WizardActivity.ID_BT4;
            case "BT5":
                return WizardActivity.ID_BT5;
            case "BT6":
                return WizardActivity.ID_BT6;
            case "TH2":
                return WizardActivity.ID_TH2;
            case "TH3":
            case "TH3K":
                return WizardActivity.ID_TH3;
            case "BP1":
                return WizardActivity.ID_BP1;
            case "BP5":
                return WizardActivity.ID_BP5;
        }
        Logger.warn("WizardActivity","Brak schematu dla typu: "+deviceName);
        return -1;
    }

    // Wywolywane po zatwierdzeniu transakcji fragmentu
    private static void onStepDetached() {
    }

    /**
     * The device type comes from the "t" entry. Only a positive schema id starts the wizard, in
     * video-only mode with request code 0; otherwise a toast shows the id.
     */
    public static void startVideoWizard(Activity activity, DeviceInfo video) {
        Intent intent = new Intent(activity, WizardActivity.class);
        String deviceType = video.findEntry("t").getRawValue();
        int schemaType = getSchemaIdForType(deviceType);
        if (schemaType > 0) {
            intent.putExtra(ARG_SCHEMA_TYPE, schemaType);
            intent.putExtra(ARG_VIDEO_ONLY,true);
            activity.startActivityForResult(intent, 0);
        } else {
            Toast.makeText(activity, "SchemaID: "+schemaType, Toast.LENGTH_SHORT).show();
        }

    }



    /**
     * Returns RESULT_CANCELED without data.
     */
    void cancelWizard() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * The action becomes the result intent's action, and the extras carry everything placed in the
     * shared bundle, including values the steps added.
     */
    void finishWithAction(String action) {
        Intent data = new Intent(action);
        data.putExtras(extras);
        setResult(Activity.RESULT_OK,data);
        finish();
    }



    public DeviceApi getApiClient() {
        return MyApp.getApiConfig();
    }

    /**
     * Off the main thread, the call is reposted to the UI thread and returns. An id that is not
     * found returns a negative index and is ignored. The direction comes from the index: from step
     * 2, a target at index 5 slides forward and one at index 0 slides back.
     */
    void goToScreen(final String nextId) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> goToScreenOnUi(nextId));
            return;
        }

        // Bezposrednie przejscie do innego ekranu
        int screenIndex = wizard.indexOfStepId(nextId);
        if (screenIndex >= 0) {
            boolean gotoForward = screenIndex > currentStep;
            currentStep = screenIndex;
            showStep(true,gotoForward, wizard.getStep(currentStep));
        }

    }

    private void goToScreenOnUi(String nextId) {
        goToScreen(nextId);
    }

    /**
     * With four steps this is true for steps 0 to 2 and false on step 3.
     */
    boolean hasNextStep() {
        return currentStep < wizard.getStepCount() - 1;
    }

    boolean hasPreviousStep() {
        return currentStep > 0;
    }

    /**
     * Reposts itself to the UI thread when called from another thread. On the last step it
     * completes the wizard with an empty action instead of moving.
     */
    void goNext() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> goNext());
            return;
        }
        if (currentStep < (wizard.getStepCount() - 1)) {
            ++currentStep;
            showStep(true,true, wizard.getStep(currentStep));
        } else {
            // Wszystkie ekrany zaliczone
            finishWithAction("");
        }
    }

    /**
     * Reposts to the UI thread when needed; on the first step it does nothing.
     */
    void goBack() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> goBack());
            return;
        }
        if (currentStep > 0) {
            --currentStep;
            showStep(true,false, wizard.getStep(currentStep));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);
        // Wlacz blokade wygaszacza
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Nie pozwala na zmiane orientacji ekranu
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);


        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Every shown start helper puts ARG_SCHEMA_TYPE, so the intent carries extras when
        // launched through them; a missing id reads as -1.
        extras = getIntent().getExtras();
        int schemaType = extras.getInt(ARG_SCHEMA_TYPE, -1);

        // Sensor, TH, BP and HB schemas also add a slot type, and BP and HB add a device name,
        // before the wizard is built.
        switch (schemaType) {
            case ID_BT1:
                // Wizard BT1
                extras.putString(WizardActivity.ARG_DEVICE_SLOT_TYPE,"bero.sensor");
                wizard = DeviceWizard.createBt1Wizard(this);
                break;
            case ID_BT4:
                // Wizard BT4
                extras.putString(WizardActivity.ARG_DEVICE_SLOT_TYPE,"bero.sensor");
                wizard = DeviceWizard.createBt4Wizard(this);
                break;
            case ID_BT5:
                // Wizard BT5
                extras.putString(WizardActivity.ARG_DEVICE_SLOT_TYPE,"bero.sensor");
                wizard = DeviceWizard.createBt5Wizard(this);
                break;
            case ID_BT6:
                // Wizard BT6
                extras.putString(WizardActivity.ARG_DEVICE_SLOT_TYPE,"bero.sensor");
                wizard = DeviceWizard.createBt6Wizard(this);
                break;
            case ID_HUB_14:
                // Wizard HUB 1.4
                wizard = DeviceWizard.createHub14Wizard(this);
                break;
            case ID_HUB_20:
                // Wizard HUB 2.0
                wizard = DeviceWizard.createHub20Wizard(this);
                break;
            case ID_HUB_SWITCH:
                // Wizard HUB Switch i Container
                boolean forceLocalMode = false;
                // The "REPLACE" action forces local mode for the switch wizard; any other action,
                // or none, leaves it off.
                if (getIntent().getAction() != null) {
                    forceLocalMode = getIntent().getAction().equals("REPLACE");
                }
                wizard = DeviceWizard.createLormeDexWizard(this,forceLocalMode);
                break;
            case ID_SYSTEM_TRANSFER:
                // Transfer systemu
                wizard = DeviceWizard.createSystemTransferWizard(this);
                break;
            case ID_QUICK_GUIDE:
                // Quide
                wizard = DeviceWizard.createQuickGuide(this);
                break;
            case ID_GEOFENCE_ENABLE:
                // Kreator tworzenia Geofence
                wizard = GeoFenceHelpers.buildWizard(this, getIntent());
                break;
            case ID_TH2:
                // TH2
                extras.putString(WizardActivity.ARG_DEVICE_SLOT_TYPE,"bero.th");
                wizard = DeviceWizard.createTh2Wizard(this);
                break;
            case ID_TH3:
                // TH3
                extras.putString(WizardActivity.ARG_DEVICE_SLOT_TYPE,"bero.th");
                wizard = DeviceWizard.createTh3Wizard(this);
                break;
            case ID_BP1:
                // BP1
                extras.putString(WizardActivity.ARG_DEVICE_SLOT_TYPE,"bero.pk");
                extras.putString(ARG_DEVICE_NAME,getString(R.string.device_bp1_name));
                wizard = DeviceWizard.createBp1Wizard(this);
                break;
            case ID_BP5:
                // BP5
                extras.putString(WizardActivity.ARG_DEVICE_SLOT_TYPE,"bero.pk");
                extras.putString(ARG_DEVICE_NAME,getString(R.string.device_bp5_name));
                wizard = DeviceWizard.createBp5Wizard(this);
                break;
            case ID_HB1:
                // HB1
                extras.putString(WizardActivity.ARG_DEVICE_SLOT_TYPE,"bero.hb");
                extras.putString(ARG_DEVICE_NAME,getString(R.string.device_connectionbox_v1_name));
                wizard = DeviceWizard.createConnectionBoxV1Wizard(this);
                break;
            case ID_HB5:
                // HB5
                extras.putString(WizardActivity.ARG_DEVICE_SLOT_TYPE,"bero.hb");
                extras.putString(ARG_DEVICE_NAME,getString(R.string.device_connectionbox_v2_name));
                wizard = DeviceWizard.createConnectionBoxV2Wizard(this);
                break;
            default:
                Logger.warn("WizardActivity","Brak schematu dla id: "+schemaType);
                break;
        }
        // Jezeli wizard jest null to wroc
        if (wizard == null||wizard.getStepCount()==0) {
            // Brak kreatora
            finish();
            // A wizard that is missing or has no steps ends the activity before anything is shown.
            return;
        }

        // Video-only mode keeps only steps whose getFragmentType returns "FragmentWizardLinks".
        // The base fragment returns an empty string, so only subclasses that override it are kept.
        if (extras.getBoolean(ARG_VIDEO_ONLY,false)) {
            // Kreator tylko z ekranami linkow
            DeviceWizard videoWizard = new DeviceWizard(wizard.getDeviceName());
            for (WizardFragment step: wizard.getSteps()) {
                if (step.getFragmentType().equals("FragmentWizardLinks")) {
                    videoWizard.addStep(step);
                }
            }
            wizard = videoWizard;
            Logger.debug("WizardActivity","Video screen only");

        } else {
            // Pelny kreator
            Logger.debug("WizardActivity","Standard");
            // Only the full wizard exposes skipToScreenId to the steps through the extras.
            extras.putString(WizardActivity.ARG_SKIP_SCREEN_ID, wizard.skipToScreenId);
        }



        // Filtering for video mode can leave no steps, which ends the activity here.
        if (wizard.getStepCount() > 0) {
            // Uruchamia kreator
            showStep(false,false, wizard.getStep(0));
        } else {
            // Brak kreatora
            finish();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home ends the wizard without setting a result, so the caller sees RESULT_CANCELED.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
