/*
 * Base class for wizard steps, giving them access to their WizardActivity host. It keeps the host
 * from onAttach and forwards navigation, finishing, extras and API access to it. Each call does
 * nothing or returns null or false when no host is attached. A navigating flag lets only the first
 * navigation request through until the fragment resumes again.
 */
package com.teldevio.android.app.wizard;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teldevio.android.app.api.DeviceApi;

/**
 * Bazowy fragment pojedynczego kroku kreatora WizardActivity.
 */
public class WizardFragment extends Fragment {
    /**
     * Set by the first goNext, goBack or goToScreen call and cleared in onResume, so repeated taps
     * trigger only one transition.
     */
    private boolean navigating;
    private WizardActivity activity = null;

    public WizardFragment() {
        navigating = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any host other than
        // WizardActivity.
        activity = (WizardActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing here allows navigation again when this step becomes visible again, for example
        // after going back to it.
        navigating = false;
    }



    protected void cancel() {
        if (activity != null) {
            activity.cancelWizard();
        }
    }

    protected void finishWithAction(String action) {
        if (activity != null) {
            activity.finishWithAction(action);
        }
    }

    protected String getAction2() {
        if (activity != null) {
            return activity.getIntent().getAction();
        }
        return null;
    }

    /**
     * Returns the host's own bundle, so values a step puts in it reach the result of
     * finishWithAction.
     */
    protected Bundle getExtras() {
        if (activity != null) {
            return activity.extras;
        }
        return null;
    }
    protected DeviceApi getApiClient() {
        if (activity != null) {
            return activity.getApiClient();
        }
        return null;
    }

    /**
     * An empty type means the step is dropped when the wizard runs in video-only mode.
     */
    public String getFragmentType() {
        return "";
    }


    /**
     * Only the first call goes through until the next onResume; a target id that is not found
     * still sets the flag.
     */
    protected void goToScreen(String nextId) {
        if (!navigating && activity!=null) {
            navigating = true;
            activity.goToScreen(nextId);
        }
    }

    protected boolean hasNextStep() {
        if (activity != null) {
            return activity.hasNextStep();
        }
        return false;
    }

    protected boolean hasPreviousStep() {
        if (activity != null) {
            return activity.hasPreviousStep();
        }
        return false;
    }

    protected void goNext() {
        if (!navigating && activity!=null) {
            navigating = true;
            activity.goNext();
        }
    }

    protected void goBack() {
        if (!navigating && activity!=null) {
            navigating = true;
            activity.goBack();
        }
    }

    protected void setImageOrHide(ImageView imageView, int resId) {
        // -1 hides the image; any other value is shown as a drawable resource.
        if (resId != -1) {
            imageView.setImageResource(resId);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }
    protected void setHtmlTextOrHide(TextView textView, String text) {
        // Null or empty text hides the view; other text is parsed as HTML before it is shown.
        if (text == null||text.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(Html.fromHtml(text));
        }
    }
}
