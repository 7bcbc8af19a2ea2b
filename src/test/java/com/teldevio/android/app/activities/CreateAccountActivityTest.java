package com.teldevio.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.teldevio.android.app.DeviceListActivity;
import com.teldevio.android.app.LoginActivity;
import com.wundasmart.app.R;

import cloud.CloudStub;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

/** Sign-up from the login screen, and the e-mailed confirmation and password reset links. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {

    private static final String MAIL = "ben@example.com";
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        AppHost.clearSettings();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** The code the service put in the e-mail it sent. */
    private String mailedCode(String login) {
        try {
            // Reads CloudStub's private accounts map, keyed by login, and the account's "hash"
            // field. Renaming either field turns this into an AssertionError, and an unknown login
            // gives a NullPointerException.
            Field accounts = CloudStub.class.getDeclaredField("accounts");
            accounts.setAccessible(true);
            Object account = ((Map<?, ?>) accounts.get(host.cloud)).get(login);
            Field hash = account.getClass().getDeclaredField("hash");
            hash.setAccessible(true);
            return (String) hash.get(account);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the link the way the phone does: the app's activity that takes it. */
    private Activity follow(String path, String mail, String code) {
        // Only the e-mail is encoded, so characters such as "@" survive in the query. The code
        // goes in as given.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://backend.example" + path + "?email=" + Uri.encode(mail) + "&c=" + code))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(AppHost.app().getPackageName());
        // Resolves through the package manager, so the manifest's intent filter must send this
        // link to CreateAccountActivity. The first match is taken, and no match throws.
        String name = AppHost.app().getPackageManager().queryIntentActivities(link, 0).get(0).activityInfo.name;
        assertEquals(CreateAccountActivity.class.getName(), name);
        return Robolectric.buildActivity(CreateAccountActivity.class, link).setup().get();
    }

    private static String shown(Activity a) {
        return String.join("\n", AppHost.visibleTexts(a));
    }

    @Test
    public void signUpThenTheConfirmationLinkStartsTheAppWithTheNewLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_signup).performClick();
        Activity create = Robolectric.buildActivity(CreateAccountActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) create.findViewById(R.id.et_user_login)).setText(MAIL);
        ((EditText) create.findViewById(R.id.et_user_password)).setText("secret2");
        ((EditText) create.findViewById(R.id.et_user_password_confirm)).setText("secret2");
        ((EditText) create.findViewById(R.id.et_user_name)).setText("Ben");
        ((CheckBox) create.findViewById(R.id.cb_accept_regulations)).setChecked(true);
        create.findViewById(R.id.btn_create_account).performClick();
        // The verification text appears only after sign-up succeeded. Only then does the account
        // carry a code to mail.
        host.runUntil(() -> shown(create).contains(create.getString(R.string.txt_verification_link_details)), 20000);

        // "0" is not the mailed code, so the service answers with a wrong-hash error.
        Activity wrong = follow(create.getString(R.string.server_confirm_path), MAIL, "0");
        host.runUntil(() -> shown(wrong).contains(wrong.getString(R.string.api_ERROR_MSG_WRONG_HASH)), 20000);

        Activity confirm = follow(create.getString(R.string.server_confirm_path), MAIL, mailedCode(MAIL));
        host.runUntil(() -> shadowOf(confirm).peekNextStartedActivity() != null, 20000);
        Intent main = shadowOf(confirm).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), main.getComponent().getClassName());
        // CLEAR_TASK drops the sign-up and link screens from the back stack. The new login is
        // stored under "api_email".
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(MAIL, PreferenceManager.getDefaultSharedPreferences(confirm).getString("api_email", ""));
    }

    @Test
    public void resetLinkSetsTheNewPasswordOnlyWithTheMailedCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onComplete(AppHost.LOGIN);
        // onComplete with a login asks for a reset mail. The link can be followed only once the
        // account carries a nonempty code.
        host.runUntil(() -> !mailedCode(AppHost.LOGIN).isEmpty(), 20000);

        Activity wrong = follow(login.getString(R.string.server_reset_path), AppHost.LOGIN, "0");
        setPasswords(wrong, "secret9");
        host.runUntil(() -> shown(wrong).contains(wrong.getString(R.string.api_ERROR_MSG_WRONG_HASH)), 20000);

        Activity reset = follow(login.getString(R.string.server_reset_path), AppHost.LOGIN, mailedCode(AppHost.LOGIN));
        // The reset screen shows the login taken from the link.
        assertTrue(AppHost.visibleTexts(reset).contains(AppHost.LOGIN));
        setPasswords(reset, "secret9");
        host.runUntil(() -> shadowOf(reset).peekNextStartedActivity() != null, 20000);
        // The password stored after the reset is the new one.
        assertEquals("secret9", PreferenceManager.getDefaultSharedPreferences(reset).getString("api_password", ""));
    }

    /** Sends the new password; the service answers once the progress dialog is up, as over a real network. */
    private void setPasswords(Activity a, String password) {
        ((EditText) a.findViewById(R.id.et_user_password)).setText(password);
        ((EditText) a.findViewById(R.id.et_user_password_confirm)).setText(password);
        // The click and the looper run happen while this thread holds the cloud object's lock.
        // Anything in the cloud synchronized on it waits until the progress dialog is up.
        synchronized (host.cloud) {
            a.findViewById(R.id.btn_change_password).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
