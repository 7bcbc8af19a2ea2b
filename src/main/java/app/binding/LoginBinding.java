/*
 * Binds the eight required child views of the activity_login layout to public fields: five
 * buttons, one of them an ImageButton, two EditText fields and an inner LinearLayout. bind
 * resolves the ids in a fixed order and throws NullPointerException naming the first one missing,
 * so every field of a returned binding is non-null. The inflate overloads create the layout and
 * pass its root to bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;
import com.wundasmart.app.R;

public final class LoginBinding {
    public final EditText emailField;
    public final Button loginButton;
    public final Button offlineModeButton;
    public final EditText passwordField;
    public final ImageButton passwordSwitchButton;
    public final Button recoveryPasswordButton;
    public final Button signupButton;
    /**
     * Child found by the id root_view; it is not the bound root, which is held separately in
     * rootView.
     */
    public final LinearLayout rootLayout;
    /**
     * The view given to bind, cast to LinearLayout and returned by getRoot.
     */
    private final LinearLayout rootView;

    private LoginBinding(LinearLayout rootView, Button loginButton, Button offlineModeButton, ImageButton passwordSwitchButton, Button recoveryPasswordButton, Button signupButton, EditText emailField, EditText passwordField, LinearLayout rootLayout) {
        this.rootView = rootView;
        this.loginButton = loginButton;
        this.offlineModeButton = offlineModeButton;
        this.passwordSwitchButton = passwordSwitchButton;
        this.recoveryPasswordButton = recoveryPasswordButton;
        this.signupButton = signupButton;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.rootLayout = rootLayout;
    }

    /**
     * Searches below rootView only, through ViewBindings.findChildViewById, so the id root_view
     * must belong to a descendant, not to the root view itself.
     */
    public static LoginBinding bind(View rootView) {
        // Tracks the id of the view being looked up, for the error message
        int missingId = R.id.btn_login;
        Button loginButton = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_login);
        if (loginButton != null) {
            missingId = R.id.btn_offline_mode;
            Button offlineModeButton = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_offline_mode);
            if (offlineModeButton != null) {
                missingId = R.id.btn_password_switch;
                // Fetched as ImageButton, so a plain Button under this id would fail the cast with
                // ClassCastException.
                ImageButton passwordSwitchButton = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.btn_password_switch);
                if (passwordSwitchButton != null) {
                    missingId = R.id.btn_recovery_password;
                    Button recoveryPasswordButton = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_recovery_password);
                    if (recoveryPasswordButton != null) {
                        missingId = R.id.btn_signup;
                        Button signupButton = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_signup);
                        if (signupButton != null) {
                            missingId = R.id.et_email;
                            EditText emailField = (EditText) ViewBindings.findChildViewById(rootView, R.id.et_email);
                            if (emailField != null) {
                                missingId = R.id.et_password;
                                EditText passwordField = (EditText) ViewBindings.findChildViewById(rootView, R.id.et_password);
                                if (passwordField != null) {
                                    missingId = R.id.root_view;
                                    LinearLayout rootLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.root_view);
                                    if (rootLayout != null) {
                                        return new LoginBinding((LinearLayout) rootView, loginButton, offlineModeButton, passwordSwitchButton, recoveryPasswordButton, signupButton, emailField, passwordField, rootLayout);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: a layout lacking et_password passes the first six lookups and throws here with
        // missingId set to et_password.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }

    public static LoginBinding inflate(LayoutInflater inflater) {
        // No parent is used, so the root gets no layout params from a parent.
        return inflate(inflater, null, false);
    }

    public static LoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToParent is never passed to inflate, which would then return the parent; adding
        // the view afterwards gives the same attachment while bind still receives the inflated
        // root.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            // Needs a non-null parent.
            parent.addView(root);
        }
        return bind(root);
    }

    public LinearLayout getRoot() {
        return rootView;
    }
}
