/*
 * Shows a wizard step where the user switches rooms on or off, keeping the choice as a bit mask in
 * a long. The mask is read from the wizard extras when the view is built and written back under
 * the same key when OK is pressed, before moving on. Each writable room gets a row with its name,
 * leave and enter actions, and a toggle icon.
 */
package app.geofence.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.DialogUtils2;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ThermostatZone;
import com.teldevio.android.app.wizard.WizardFragment;
import com.wundasmart.app.R;

public class RoomSelectFragment extends WizardFragment {
    // One bit per room, indexed by room id
    private long selectedRooms = 0;

    private void onHelpClicked(View v) {
        DialogUtils2.showVideoHelpDialog(getActivity(), getString(R.string.geofencing_room_actions), R.raw.wunda_help_set_room_actions,
                R.string.geofencing_help_room_actions_text);
    }

    private void onOkClicked(View v) {
        saveSelection();
    }

    private void toggleRoom(ThermostatZone g, View view) {
        // The tag is the zone set in onCreateView, the same one passed as g, so the test and the
        // toggle use the same bit.
        final ThermostatZone zone = (ThermostatZone) view.getTag();
        // Room id 3 tests bit value 8. Only ids 0 to 63 get distinct bits, because Java uses only
        // the low six bits of a long shift distance.
        final boolean on = (selectedRooms & (1l << g.getRoomId())) != 0;

        if (on)
            selectedRooms &= ~(1l << zone.getRoomId());
        else
            selectedRooms |= 1l << zone.getRoomId();

        final ImageView imageView = (ImageView) view.findViewById(R.id.iv_State);
        // Read again after the change so the icon shows the new state.
        final boolean e = (selectedRooms & (1l << g.getRoomId())) != 0;
        imageView.setImageResource(e ? R.drawable.ic_toogle_button_on : R.drawable.ic_toogle_button_off);
    }

    private void saveSelection() {
        final Bundle extras = getExtras();
        // The next step reads the mask from these shared extras under this key.
        extras.putLong("com.teldevio.android.app.wizard.geofence.ARG_ROOMS", selectedRooms);

        goNext();
    }

    public static RoomSelectFragment newInstance() {
        return new RoomSelectFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wizard_gf_selectroom, container, false);

        v.findViewById(R.id.btn_Help).setOnClickListener(view -> onHelpClicked(view) );

        // Bundle.getLong returns 0 when the key is absent, so on first entry every room starts
        // off.
        selectedRooms = getExtras().getLong("com.teldevio.android.app.wizard.geofence.ARG_ROOMS");

        v.findViewById(R.id.btn_ok).setOnClickListener(view -> onOkClicked(view) );

        final LinearLayout ll = (LinearLayout)v.findViewById(R.id.ll_content);
        for(int i = 0; i < MyApp.getApiConfig().getCacheStore().getRoomCount(); i++) {
            final ThermostatZone g = MyApp.getApiConfig().getCacheStore().getRoom(i);
            // Read-only rooms get no row, so their bits can never be switched here.
            if (g.isReadOnly())
                continue;

            final View rlv = inflater.inflate(R.layout.wunda_dialog_multi_choice_item, ll, false);
            // Builds the HTML label: room name, then the leave and enter lines in the colored
            // font.
            String s = g.getName() + "<font color='#20A4FF'>";
            s += "<br/>" + getString(R.string.geofencing_action_leave) + ": " + g.getRoom().findEntry("loc_out").getDisplayValue();
            s += "<br/>" + getString(R.string.geofencing_action_enter) + ": " + g.getRoom().findEntry("loc_in").getDisplayValue();
            s += "</font>";
            ((TextView)rlv.findViewById(R.id.txt_text)).setText(Html.fromHtml(s));
            rlv.setTag(g);

            final ImageView imageView = (ImageView) rlv.findViewById(R.id.iv_State);
            final boolean e = (selectedRooms & (1l << g.getRoomId())) != 0;
            imageView.setImageResource(e ? R.drawable.ic_toogle_button_on : R.drawable.ic_toogle_button_off);

            rlv.setOnClickListener(view -> toggleRoom(g, view));

            ll.addView(rlv);
        }

        return v;
    }
}
