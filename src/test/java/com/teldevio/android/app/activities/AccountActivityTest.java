package com.teldevio.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.teldevio.android.app.DeviceListActivity;
import com.teldevio.android.app.DeviceListActivityTest;
import com.teldevio.android.app.LoginActivity;
import com.wundasmart.app.R;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account screen as the list's drawer opens it, and what the list does with its results. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        // Settings are cleared for each test so that no login from an earlier test carries over.
        AppHost.clearSettings();
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Clicks every drawer row labelled with the account text, then returns the screen the list
     * asked to start.
     */
    private AccountActivity openFromDrawer(DeviceListActivity list) {
        String label = list.getString(R.string.account_edit);
        for (int i = 0; i < list.mainMenuList.getChildCount(); i++) {
            Button b = list.mainMenuList.getChildAt(i).findViewById(R.id.btn_action);
            if (b.getText().toString().equals(label))
                b.performClick();
        }
        return host.startRequested(list, AccountActivity.class).get();
    }

    /**
     * The removal dialog must be the latest one shown, because its positive button is what
     * confirms.
     */
    private void remove(AccountActivity account, String password) {
        ((EditText) account.findViewById(R.id.et_user_old_password)).setText(password);
        account.findViewById(R.id.btn_remove_account).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Holds the main thread for a second. An interrupt becomes a test failure rather than cutting
     * the wait short.
     */
    private static void busy() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void editedNameShowsInTheListAndRemovalNeedsTheRightPasswordThenLogsOut() {
        DeviceListActivity list = DeviceListActivityTest.loggedIn(host);
        AccountActivity account = openFromDrawer(list);
        assertEquals("Anna", ((EditText) account.findViewById(R.id.et_user_name)).getText().toString());
        ((EditText) account.findViewById(R.id.et_user_name)).setText("Anna Smith");
        account.findViewById(R.id.btn_submit).performClick();
        host.runUntil(account::isFinishing, 20000);
        // The account screen's result reaches the list only through returnResult. After that the
        // list must show the edited name.
        AppHost.returnResult(list, account);
        host.runUntil(() -> AppHost.visibleTexts(list).contains("Anna Smith"), 20000);

        AccountActivity again = openFromDrawer(list);
        remove(again, "wrong1");
        // the main thread is still busy when the refusal comes: the wait dialog must already be there to show it
        new Handler(Looper.getMainLooper()).post(AccountActivityTest::busy);
        String error = again.getString(R.string.api_ERROR_MSG_INCORRECT_CURRENT_PASSWORD);
        host.runUntil(() -> String.join("\n", AppHost.visibleTexts(again)).contains(error), 20000);
        // A wrong password keeps the screen open, so the same screen is retried with the right
        // one.
        assertFalse(again.isFinishing());

        remove(again, AppHost.PASSWORD);
        host.runUntil(again::isFinishing, 20000);
        AppHost.returnResult(list, again);
        LoginActivity login = host.startRequested(list, LoginActivity.class).get();
        // After removal the list opens the login screen with an empty e-mail field.
        assertEquals("", ((EditText) login.findViewById(R.id.et_email)).getText().toString());
    }
}
