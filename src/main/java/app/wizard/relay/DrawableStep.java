/*
 * Wizard step that lets the user choose between a relay and a hot-water slot type. newInstance
 * stores a drawable id under ARG_DEV_IMAGE. onCreateView inflates the layout and keeps both radio
 * buttons, which saveSelection reads when Continue is tapped before it writes to the shared wizard
 * extras and advances. onResume skips ahead whenever the extras carry a positive forced VID, so no
 * selection is written in that case.
 */
package app.wizard.relay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.teldevio.android.app.wizard.WizardFragment;
import com.wundasmart.app.R;

import app.help.HelpLinks;

public class DrawableStep extends WizardFragment {
    private RadioButton relayButton;
    private RadioButton hotWaterButton;

    /**
     * Writes the checked button's slot type into the extras, then always advances; the relay is
     * checked when the step opens. Only the hot-water choice also sets a device name.
     */
    private void saveSelection() {
        // The two checks are independent, so if both buttons were checked, the hot-water value
        // written second would win.
        if (this.relayButton.isChecked()) {
            getExtras().putString("ARG_DEVICE_SLOT_TYPE", "bero.pk.ch");
        }
        if (this.hotWaterButton.isChecked()) {
            getExtras().putString("ARG_DEVICE_SLOT_TYPE", "bero.pk.hw");
            // The relay path leaves any existing ARG_DEVICE_NAME in the extras untouched.
            getExtras().putString("ARG_DEVICE_NAME", getString(R.string.device_bp_hotwater));
        }
        goNext();
    }

    private void onContinueClicked(View view) {
        saveSelection();
    }

    private void onHelpClicked(View view) { HelpLinks.openHelp(getActivity(), "HELP_Wizard_RelayType"); }

    public static DrawableStep newInstance(int drawableId) {
        final DrawableStep instance = new DrawableStep();
        final Bundle args = new Bundle();

        args.putInt("ARG_DEV_IMAGE", drawableId);
        // Arguments are kept by the fragment, so the drawable id survives recreation, unlike
        // constructor parameters.
        instance.setArguments(args);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_wizard_relay_type, container, false);

        view.findViewById(R.id.btn_continue).setOnClickListener(view1 -> onContinueClicked(view1));
        // These are kept as fields because saveSelection reads their checked state later, on the
        // Continue click.
        this.relayButton = view.findViewById(R.id.rb_relay);
        this.hotWaterButton = view.findViewById(R.id.rb_hotwater);
        view.findViewById(R.id.more_help).setOnClickListener(view1 -> onHelpClicked(view1));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // a forced device VID skips this step
        final int forcedHwId = getExtras().getInt("ARG_DEVICE_FORCE_VID", -1);
        // Only a positive id forces the skip: the missing-key default of -1, and also 0, keep the
        // step on screen.
        if (forcedHwId > 0) {
            // This check runs on every resume, so returning to this step while a VID is forced
            // advances again at once.
            goNext();
        }
    }
}
