package elvolio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldevio.android.app.wizard.WizardFragment;
import com.wundasmart.app.R;

/**
 * Last step of a new hub's setup, after naming: says the system is ready and ends the wizard,
 * optionally asking the caller to show the quick guide next (ARG_SHOW_QUIDE, read by
 * NewDeviceWizardActivity).
 */
public class RadiatorFinishStep extends WizardFragment {

    private void onQuickGuideClicked(View v) {
        // Stored before goNext, so the flag is in the extras when the wizard ends. The key must
        // match the reader's spelling exactly.
        getExtras().putBoolean("ARG_SHOW_QUIDE", true);
        goNext();
    }

    private void onFinishClicked(View v) {
        // Ends the wizard without setting the quick-guide flag.
        goNext();
    }

    public static RadiatorFinishStep newInstance() {
        return new RadiatorFinishStep();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.wizard_hub_finish, container, false);

        // The naming step stores the name under this key.
        String hubName = getExtras().getString("com.wundasmart.app.DATA_DEVICE_NAME", "");

        TextView txt = layout.findViewById(R.id.txt_info);
        // With no stored name, the text is formatted with an empty string.
        txt.setText(getString(R.string.wizard_hub_finish_info, hubName));

        layout.findViewById(R.id.btn_quick_guide).setOnClickListener(this::onQuickGuideClicked);
        layout.findViewById(R.id.btn_finish).setOnClickListener(this::onFinishClicked);

        return layout;
    }
}
