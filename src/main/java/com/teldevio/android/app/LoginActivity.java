/*
 * Shows a login screen that signs the user in through the app-wide API client, or leaves in
 * offline mode, and reports the outcome to the caller with setResult before finishing. onCreate
 * wires every button and fills the email and password fields, preferring saved instance state over
 * default shared preferences. onSaveInstanceState writes the same keys back, so a recreated screen
 * keeps the typed text. Password recovery goes through a dialog whose onComplete callback sends
 * the reset request. Both network actions do nothing when MyApp returns no API client.
 */
package com.teldevio.android.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;

import androidx.appcompat.app.AppCompatActivity;

import app.binding.LoginBinding;
import app.device.ApiClient;
import app.dialog.DialogUtils2;
import app.dialog.PasswordRecoveryDialog;

import com.teldevio.android.app.activities.CreateAccountActivity;
import com.wundasmart.app.R;

import kotlin.text.StringsKt;

public final class LoginActivity extends AppCompatActivity
        implements PasswordRecoveryDialog.OnCompleteListener
{
    private SharedPreferences prefs;
    private LoginBinding binding;
    /**
     * Starts false, matching the hidden password field; each tap of the switch flips it and sets
     * the icon and input type together, so the three stay in step.
     */
    private boolean passwordVisible;
    private final String tag = LoginActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        binding = LoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // เริ่มต้น Firebase
        com.google.firebase.FirebaseApp.initializeApp(this);

        binding.passwordSwitchButton.setOnClickListener(v -> {
            // สลับสถานะ ดู / ซ่อน รหัสผ่าน
            passwordVisible = !passwordVisible;
            if (passwordVisible) {
                binding.passwordSwitchButton.setImageResource(R.drawable.ic_visibility_off_black_24dp);
                // แสดงรหัสผ่าน
                binding.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                binding.passwordSwitchButton.setImageResource(R.drawable.ic_visibility_black_24dp);
                // ซ่อนรหัสผ่าน
                binding.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });
        binding.loginButton.setOnClickListener( view -> {
            // Both values are trimmed, so surrounding spaces are dropped; an empty field still
            // reaches login, which performs no checks of its own.
            String login_email = StringsKt.trim(binding.emailField.getEditableText().toString()).toString();
            String password = StringsKt.trim(binding.passwordField.getEditableText().toString()).toString();
            login(login_email, password);
        });
        binding.signupButton.setOnClickListener( view -> {
            startActivity(new Intent(LoginActivity.this, CreateAccountActivity.class));
        });
        binding.recoveryPasswordButton.setOnClickListener( view -> {
            String defaultEmail = StringsKt.trim(binding.emailField.getEditableText().toString()).toString();
            // The trimmed email text pre-fills the recovery dialog, which is shown with an empty
            // fragment tag.
            PasswordRecoveryDialog.newInstance(defaultEmail).show(getSupportFragmentManager(), "");
        });
        binding.offlineModeButton.setOnClickListener( view -> {
            var api = MyApp.getApiClient();
            if (api != null) {
                // Auto-login is turned off before leaving; with no client, the screen still exits
                // in offline mode.
                api.disableAutoLogin();
            }
            Intent data = new Intent();
            // The OFFLINE extra lets the caller tell this exit apart from a normal login, which
            // also returns RESULT_OK but with no data.
            data.putExtra("OFFLINE", true);
            setResult(RESULT_OK, data);
            finish();
        });

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Saved state takes priority, so text typed before a configuration change is not
        // overwritten by stored preferences; missing preference keys fall back to empty strings.
        if (savedInstanceState != null) {
            binding.emailField.setText(savedInstanceState.getString("api_email"));
            binding.passwordField.setText(savedInstanceState.getString("api_password"));
        } else if (prefs != null) {
            binding.emailField.setText(prefs.getString("api_email", ""));
            binding.passwordField.setText(prefs.getString("api_password", ""));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // These keys match the ones onCreate reads back on recreation.
        savedInstanceState.putString("api_email", binding.emailField.getEditableText().toString());
        savedInstanceState.putString("api_password", binding.passwordField.getEditableText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onComplete(String mail)
    {
        final ApiClient api = MyApp.getApiClient();
        if (api != null)
        {
            // Hands the reset call and a follow-up message box to the loading dialog; the message
            // text comes from string resources.
            DialogUtils2.showLoadingDialog(LoginActivity.this,
                    () -> api.resetPassword(mail),
                    ()-> DialogUtils2.showMessageBox(LoginActivity.this,
                                    getString(R.string.app_name),
                                    getString(R.string.password_reset_msg_sent)));
        }
    }

    private void login(final String login_email, final String password)
    {
        final ApiClient api = MyApp.getApiClient();
        if (api != null)
        {
            // The first lambda runs the login request; the second sets RESULT_OK with no data and
            // closes the screen.
            DialogUtils2.showLoadingDialog(LoginActivity.this,
                    () -> api.loginStandard(false, login_email, password),
                    () -> {
                        setResult(RESULT_OK);
                        finish();
                    });
        }
    }

}
