/*
 * Wizard step that shows an optional image, header and HTML text, with back, next and an optional
 * skip button. newInstance writes everything to the arguments bundle. onCreateView reads it back
 * to fill the layout and wire the buttons, and getFragmentType reports the screen id to the
 * wizard.
 */
package app.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.android.app.wizard.WizardFragment;
import com.wundasmart.app.R;

public class WizardInfoFragment extends WizardFragment {

    private String screenId = "FragmentWizardInfo";

    private void onSkipScreenClicked(String skipScreenId, View v) {
        goToScreen(skipScreenId);
    }

    private void onFinishClicked(View v) {
        getActivity().finish();
    }

    private void onNextClicked(View v) {
        goNext();
    }

    private void onPrevClicked(View v) {
        goBack();
    }

    public static WizardInfoFragment newInstanceWithText(int imageId, String text) {
        return newInstance("FragmentWizardInfo", imageId, null, text, null);
    }

    public static WizardInfoFragment newInstance(String screenId, int imageId, String header, String text, String skipScreenId) {
        WizardInfoFragment fragment = new WizardInfoFragment();
        // The field is set directly as well, but only the arguments survive fragment recreation,
        // so onCreateView reads the id again from there.
        fragment.screenId = screenId;
        Bundle args = new Bundle();
        args.putString("ARG_SCREEN_ID", screenId);
        args.putInt("ARG_IMAGE_RESOURCE_ID", imageId);
        args.putString("ARG_HEADER", header);
        args.putString("ARG_TEXT", text);
        args.putString("ARG_SKIP_SCREENID", skipScreenId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_info, container, false);

        Bundle args = getArguments();
        if (args != null) {
            // Overwrites the field with the saved id so that getFragmentType stays correct after
            // recreation.
            screenId = args.getString("ARG_SCREEN_ID");
            ImageView img = (ImageView) view.findViewById(R.id.img);
            // -1 marks a missing image id.
            int resourceImage = args.getInt("ARG_IMAGE_RESOURCE_ID", -1);
            setImageOrHide(img, resourceImage);
            TextView txt = (TextView) view.findViewById(R.id.txt);
            // Bundle.getString with a default also returns the default when null was stored, so
            // the null header from newInstanceWithText arrives as an empty string.
            setHtmlTextOrHide(txt, getArguments().getString("ARG_TEXT", ""));
            TextView title = (TextView) view.findViewById(R.id.title);
            setHtmlTextOrHide(title, getArguments().getString("ARG_HEADER", ""));


            view.findViewById(R.id.btn_prev).setOnClickListener((View v) -> onPrevClicked(v));
            // INVISIBLE keeps the button's space, so the layout does not shift on the first step.
            view.findViewById(R.id.btn_prev).setVisibility(hasPreviousStep() ? View.VISIBLE : View.INVISIBLE);


            view.findViewById(R.id.btn_next).setOnClickListener((View v) -> onNextClicked(v));


            Button btn_skip = (Button) view.findViewById(R.id.btn_skip);
            String skipscreen_id = args.getString("ARG_SKIP_SCREENID");
            if (skipscreen_id != null) {
                btn_skip.setVisibility(View.VISIBLE);

                // This marker ends the whole activity instead of jumping to another screen.
                if (skipscreen_id.equals("SKIP_SCREEN_FINISH")) {
                    btn_skip.setOnClickListener((View v) -> onFinishClicked(v));
                } else {
                    btn_skip.setOnClickListener((View v) -> onSkipScreenClicked(skipscreen_id, v));
                }

            } else {

                // GONE removes the skip button from the layout entirely.
                btn_skip.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public String getFragmentType() {
        return screenId;
    }
}
