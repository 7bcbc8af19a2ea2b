/*
 * Binds the four required child views of the activity_app_update_info layout to public final
 * fields. bind looks each id up in a fixed order and throws on the first one not found, so a
 * returned binding never holds a null field; the inflate overloads create the layout and pass it
 * to bind. The root given to bind must be a LinearLayout, or the cast on return throws
 * ClassCastException.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;
import com.wundasmart.app.R;

public final class AppUpdateInfoBinding {
    public final Button continueButton;
    public final TextView appVersionText;
    public final TextView infoText;
    /**
     * Child found by the id root_view; it is not the bound root, which is held in rootView and
     * returned by getRoot.
     */
    public final LinearLayout rootLayout;
    private final LinearLayout rootView;

    private AppUpdateInfoBinding(LinearLayout rootView, Button continueButton, LinearLayout rootLayout, TextView appVersionText, TextView infoText) {
        this.rootView = rootView;
        this.continueButton = continueButton;
        this.rootLayout = rootLayout;
        this.appVersionText = appVersionText;
        this.infoText = infoText;
    }

    public static AppUpdateInfoBinding bind(View rootView) {
        // Tracks the id of the view being looked up, for the error message
        int missingId = R.id.btn_continue;
        Button continueButton = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_continue);
        if (continueButton != null) {
            missingId = R.id.root_view;
            LinearLayout rootLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.root_view);
            if (rootLayout != null) {
                missingId = R.id.txt_app_version;
                TextView appVersionText = (TextView) ViewBindings.findChildViewById(rootView, R.id.txt_app_version);
                if (appVersionText != null) {
                    missingId = R.id.txt_info;
                    TextView infoText = (TextView) ViewBindings.findChildViewById(rootView, R.id.txt_info);
                    if (infoText != null) {
                        return new AppUpdateInfoBinding((LinearLayout) rootView, continueButton, rootLayout, appVersionText, infoText);
                    }
                }
            }
        }
        // Reached only after a lookup returned null; a missing txt_info, for example, gives a
        // message ending in :id/txt_info, because getResourceName returns the full
        // package:type/entry name.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }

    public static AppUpdateInfoBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static AppUpdateInfoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false and adding the view by hand lets parent supply
        // layout params while bind still gets the inflated root; parent must be non-null when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.activity_app_update_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public LinearLayout getRoot() {
        return rootView;
    }
}
