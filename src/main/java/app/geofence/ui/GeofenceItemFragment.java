/*
 * Wizard step for editing one geofence entry: its name, its trigger distance picked from a fixed
 * table, and a read-only list of the rooms it covers. onResume fills the views from the wizard
 * extras each time the step shows. OK writes the name, and the distance when the distance row
 * applies, back into the same extras and then advances. Delete ends the wizard with a delete
 * action, and Cancel aborts. The distance row is hidden, and its value left untouched, when an
 * existing entry that is not this phone is being edited.
 */
package app.geofence.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.dialog.DialogUtils2;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.wizard.WizardFragment;
import com.wundasmart.app.R;

public class GeofenceItemFragment extends WizardFragment  {

    private EditText nameEdit;
    private TextView infoText;
    private Button deleteButton;
    private Button cancelButton;
    private Button okButton;
    private TextView distanceLabel;
    private SeekBar distanceSeekBar;
    private LinearLayout distanceLayout;
    /**
     * These are the seek bar steps in order: progress i selects distances[i], so the 32 entries
     * give progress 0 to 31. Stored distances are these values times 1000; for example, step 8 is
     * 1.5 and is saved as 1500.
     */
    private final float distances[] = new float[]{0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 4.0f, 5.0f, 6.0f, 7.0f, 8.0f, 9.0f, 10.0f, 15.0f, 20.0f, 25.0f, 30.0f, 35.0f, 40.0f, 45.0f, 50.0f, 60.0f, 70.0f, 80.0f, 90.0f, 100.0f};

    private void onDeleteClick( View view){
        // Ends with the delete action without calling saveSettings, so edits made on this screen
        // are not written to the extras.
        finishWithAction( "com.teldevio.android.app.dialogs.WundaLocationItemDialog.ACTION_DELETE" );
    }

    private void onOkClick( View view){
        saveSettings();
    }

    public static GeofenceItemFragment newInstance() {

        return new GeofenceItemFragment();
    }

    /**
     * The name is always saved. The distance is skipped only when editing an entry that is not
     * this phone, matching the hidden distance row in onResume.
     */
    private void saveSettings(){
        getExtras().putString( "com.teldevio.android.app.wizard.geofence.ARG_DEVICE_NAME" , nameEdit.getEditableText().toString().trim() );
        if (getAction2().equals( "com.teldevio.android.app.dialogs.WundaLocationItemDialog.ACTION_EDIT") && !getExtras().getBoolean( "com.teldevio.android.app.wizard.geofence.ARG_THISPHONE")) {
            // name only
        } else {
            getExtras().putFloat( "com.teldevio.android.app.wizard.geofence.ARG_DISTANCE", distances[distanceSeekBar.getProgress()]*1000);
        }
        goNext();
    }

    private void onHelpClick(View v) {
        // Opens the boundary help as a video dialog with its title, the bundled clip and the
        // explanatory text.
        DialogUtils2.showVideoHelpDialog( getActivity(), getString( R.string.geofencing_setting_boundary), R.raw.wunda_geofence, R.string.geofencing_help_setting_boundary_text );
    }
    private void onCancelClick( View v){
        cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.fragment_wizard_gf_edititem, container, false);
        distanceLayout = view.findViewById(R.id.ll_distance);
        view.findViewById(R.id.btn_Help).setOnClickListener(v -> {
            onHelpClick( v);
        });
        this.cancelButton = view.findViewById( R.id.btn_cancel);
        this.cancelButton.setOnClickListener( v -> {
            onCancelClick( v);
        });

        this.deleteButton = view.findViewById( R.id.btn_delete);
        this.deleteButton.setOnClickListener( v -> {
            onDeleteClick( v);
        });

        this.okButton = view.findViewById( R.id.btn_ok);
        this.okButton.setOnClickListener( v -> {
            onOkClick( v);
        });

        this.infoText = view.findViewById( R.id.txt_Info);

        nameEdit = view.findViewById(R.id.location_item_name);
        distanceLabel = view.findViewById(R.id.location_distance_label);
        distanceSeekBar = view.findViewById(R.id.sb_distance);

        // The max is the last table index, so every progress value is a valid index into distances
        // for onProgressChanged and saveSettings.
        distanceSeekBar.setMax(distances.length-1);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows the raw table value, not the stored figure times 1000. It
                // updates only when progress changes, so it keeps the layout's text until progress
                // first moves.
                distanceLabel.setText( Html.fromHtml( getString( R.string.distance, Float.toString( distances[progress]) ) ) );
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        nameEdit.setText( getExtras().getString( "com.teldevio.android.app.wizard.geofence.ARG_DEVICE_NAME" ));
        // Delete shows only when the extras allow deletion and an existing entry is being edited,
        // so a new entry never offers it.
        deleteButton.setVisibility( getExtras().getBoolean( "com.teldevio.android.app.wizard.geofence.ARG_DELETE_ENABLE" ) &&getAction2().equals( "com.teldevio.android.app.dialogs.WundaLocationItemDialog.ACTION_EDIT") ? View.VISIBLE : View.GONE );

        long selectedRooms = getExtras().getLong( "com.teldevio.android.app.wizard.geofence.ARG_ROOMS" );

        // each room owns one bit of the selection mask
        StringBuilder rooms = new StringBuilder();
        if (MyApp.getApiConfig() != null) {
            for (int i = 0; i < MyApp.getApiConfig().getCacheStore().getRoomCount(); i++) {
                // A room is listed when the bit at its room id is set, e.g. mask 5 (binary 101)
                // selects the rooms with id 0 and 2. A long mask only covers ids 0 to 63.
                if ( (selectedRooms & (1l << MyApp.getApiConfig().getCacheStore().getRoom( i ).getRoomId())) != 0) {
                    // The separator is added only before the second and later names; for example,
                    // rooms A and C give "A, C". With no matches, an empty string goes into the
                    // message.
                    rooms.append(rooms.length() == 0 ? "" :", ");
                    rooms.append(MyApp.getApiConfig().getCacheStore().getRoom( i ).getName());
                }
            }
        }
        infoText.setText(Html.fromHtml( getString(R.string.geofencing_your_phone_is_registered_in_rooms, rooms.toString())));

        if ( getAction2().equals( "com.teldevio.android.app.dialogs.WundaLocationItemDialog.ACTION_EDIT") && !getExtras().getBoolean( "com.teldevio.android.app.wizard.geofence.ARG_THISPHONE")) {
            distanceLayout.setVisibility(View.GONE);
        } else {
            // Every table value not above the stored distance divided by 1000 overwrites the
            // progress, so the last match wins. For example, 1800 gives 1.8, which matches indices
            // 0 to 8, so step 8 (1.5) is chosen. A stored value below 300 matches nothing and
            // leaves the bar where it was.
            for (int i = 0; i < distances.length; i++) {
                if ((getExtras().getFloat( "com.teldevio.android.app.wizard.geofence.ARG_DISTANCE") / 1000.0f) >= distances[i]) {
                    distanceSeekBar.setProgress(i);
                }
            }
        }
    }


}
