/*
 * Binds the ten required child views of the activity_info layout to public final fields: three
 * buttons, three LinearLayout link rows and four text views. bind checks each id in a fixed order
 * and throws NullPointerException on the first one not found, so a returned InfoBinding never
 * holds a null field. The inflate overloads create the layout and pass its root to bind.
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

public final class InfoBinding {
    public final TextView appVersionText;
    public final LinearLayout conformityLink;
    public final Button fullUserGuideButton;
    public final TextView mailText;
    public final TextView phoneText;
    public final LinearLayout privacyPolicyLink;
    public final LinearLayout termsLink;
    public final Button quickGuideButton;
    public final Button supportPageButton;
    public final TextView webpageText;
    /**
     * The root passed to bind, cast to LinearLayout; getRoot returns it, and the ten public fields
     * are all its descendants.
     */
    private final LinearLayout rootView;

    private InfoBinding(LinearLayout rootView, Button fullUserGuideButton, Button quickGuideButton, Button supportPageButton, LinearLayout conformityLink, LinearLayout privacyPolicyLink, LinearLayout termsLink, TextView appVersionText, TextView mailText, TextView phoneText, TextView webpageText) {
        this.rootView = rootView;
        this.fullUserGuideButton = fullUserGuideButton;
        this.quickGuideButton = quickGuideButton;
        this.supportPageButton = supportPageButton;
        this.conformityLink = conformityLink;
        this.privacyPolicyLink = privacyPolicyLink;
        this.termsLink = termsLink;
        this.appVersionText = appVersionText;
        this.mailText = mailText;
        this.phoneText = phoneText;
        this.webpageText = webpageText;
    }

    /**
     * Looks up each id with ViewBindings.findChildViewById, which searches the descendants of
     * rootView and not rootView itself; the nested ifs mean a later id is only looked up once
     * every earlier one was found.
     */
    public static InfoBinding bind(View rootView) {
        // Tracks the id of the view being looked up, for the error message
        int missingId = R.id.btn_full_user_guide;
        Button fullUserGuideButton = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_full_user_guide);
        if (fullUserGuideButton != null) {
            missingId = R.id.btn_quick_guide;
            Button quickGuideButton = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_quick_guide);
            if (quickGuideButton != null) {
                missingId = R.id.btn_suuport_page;
                Button supportPageButton = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_suuport_page);
                if (supportPageButton != null) {
                    missingId = R.id.link_Conformity;
                    LinearLayout conformityLink = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.link_Conformity);
                    if (conformityLink != null) {
                        missingId = R.id.link_PrivacyPolicy;
                        LinearLayout privacyPolicyLink = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.link_PrivacyPolicy);
                        if (privacyPolicyLink != null) {
                            missingId = R.id.link_Terms;
                            LinearLayout termsLink = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.link_Terms);
                            if (termsLink != null) {
                                missingId = R.id.txt_app_version;
                                TextView appVersionText = (TextView) ViewBindings.findChildViewById(rootView, R.id.txt_app_version);
                                if (appVersionText != null) {
                                    missingId = R.id.txt_mail;
                                    TextView mailText = (TextView) ViewBindings.findChildViewById(rootView, R.id.txt_mail);
                                    if (mailText != null) {
                                        missingId = R.id.txt_phone;
                                        TextView phoneText = (TextView) ViewBindings.findChildViewById(rootView, R.id.txt_phone);
                                        if (phoneText != null) {
                                            missingId = R.id.txt_webpage;
                                            TextView webpageText = (TextView) ViewBindings.findChildViewById(rootView, R.id.txt_webpage);
                                            if (webpageText != null) {
                                                // The cast fails with ClassCastException if the root
                                                // of the layout is not a LinearLayout, even when all
                                                // ten children exist.
                                                return new InfoBinding((LinearLayout) rootView, fullUserGuideButton, quickGuideButton, supportPageButton, conformityLink, privacyPolicyLink, termsLink, appVersionText, mailText, phoneText, webpageText);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: if btn_quick_guide is absent, missingId still holds that id after the first
        // lookup succeeds, and getResourceName gives a name of the form package:id/btn_quick_guide
        // for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }

    public static InfoBinding inflate(LayoutInflater inflater) {
        // With no parent and no attach, the view gets no layout params from a parent and stays
        // detached.
        return inflate(inflater, null, false);
    }

    public static InfoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false and adding the view afterwards lets parent supply
        // layout params while bind still receives the inflated root rather than the parent.
        View root = inflater.inflate(R.layout.activity_info, parent, false);
        if (attachToParent) {
            // parent must not be null here, or addView throws NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public LinearLayout getRoot() {
        return rootView;
    }
}
