package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teldevio.android.app.activities.AppUpdateInfoActivity;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.gcm.GCMActivity;
import com.wundasmart.app.R;

import host.AppHost;
import hub.HubStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher as the phone starts it, through the real screens, the cloud client and the hub
 * connection, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    private AppHost host;
    private DeviceService service;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        // Settings are cleared so nothing stored by an earlier test, such as a login, carries into
        // this one.
        AppHost.clearSettings();
        // The host provides the service, so the activities bind this instance, which stop() shuts
        // down.
        service = host.provideService(DeviceService.class);
    }

    @After
    public void stop() {
        // The polling thread is stopped before the host, so it does not run into the next test.
        service.stopThread();
        host.stop();
    }

    public static String text(Activity a, int id) {
        return a.getString(id);
    }

    /** The visible row of the list whose name or state shows the text. */
    public static View row(DeviceListActivity list, String text) {
        RecyclerView rv = list.findViewById(R.id.rv_devicelist);
        AppHost.visibleTexts(list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View r = rv.getChildAt(i);
            // Only rows showing the system part count. Other rows of the list are skipped.
            if (r.findViewById(R.id.ll_system).getVisibility() == View.VISIBLE
                    && (((TextView) r.findViewById(R.id.txt_system_name)).getText().toString().equals(text)
                    || ((TextView) r.findViewById(R.id.txt_system_state)).getText().toString().equals(text)))
                return r;
        }
        // The message lists every visible text, to show what was there instead.
        throw new AssertionError("no row " + text + " in " + AppHost.visibleTexts(list));
    }

    /**
     * out returns the list's controller alongside the login screen, so the test can hand the login
     * result back and destroy the list.
     */
    private static LoginActivity launch(AppHost host, ActivityController<DeviceListActivity>[] out) {
        ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class).setup();
        out[0] = c;
        // With nobody logged in, the list asks for LoginActivity first, and the test starts that
        // request.
        return host.startRequested(c.get(), LoginActivity.class).get();
    }

    private static void logIn(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.et_email)).setText(AppHost.LOGIN);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Logs in on the login screen the list opens and waits for the systems. */
    public static DeviceListActivity loggedIn(AppHost host) {
        @SuppressWarnings("unchecked")
        ActivityController<DeviceListActivity>[] c = new ActivityController[1];
        LoginActivity login = launch(host, c);
        logIn(login, AppHost.PASSWORD);
        // Login finishes on success, but its result is not delivered by Robolectric, so it is
        // returned to the list by hand.
        host.runUntil(login::isFinishing, 20000);
        AppHost.returnResult(c[0].get(), login);
        DeviceListActivity list = c[0].get();
        // A system the cloud reports online and the LAN finds shows both states joined by ", ".
        String state = text(list, R.string.devicelist_state_online) + ", " + text(list, R.string.devicelist_state_local);
        host.runUntil(() -> AppHost.visibleTexts(list).contains(state), 20000);
        return list;
    }

    /** Taps the row and starts the DeviceActivity the list asks for. */
    public static ActivityController<DeviceActivity> open(AppHost host, DeviceListActivity list, String rowText) {
        row(list, rowText).performClick();
        return host.startRequested(list, DeviceActivity.class);
    }

    @Test
    public void nobodyLoggedInShowsLoginWhereAWrongPasswordStaysAndTheRightOneListsTheSystems() {
        @SuppressWarnings("unchecked")
        ActivityController<DeviceListActivity>[] c = new ActivityController[1];
        LoginActivity login = launch(host, c);
        assertTrue(AppHost.visibleTexts(login).contains(text(login, R.string.la_log_in)));

        // A wrong password shows the error and keeps the login screen open.
        logIn(login, "wrong1");
        String error = text(login, R.string.api_ERROR_MSG_LOGIN_OR_PASSWORD_ERROR);
        host.runUntil(() -> AppHost.visibleTexts(login).contains(error), 20000);
        assertFalse(login.isFinishing());

        logIn(login, AppHost.PASSWORD);
        host.runUntil(login::isFinishing, 20000);
        AppHost.returnResult(c[0].get(), login);
        DeviceListActivity list = c[0].get();
        String state = text(list, R.string.devicelist_state_online) + ", " + text(list, R.string.devicelist_state_local);
        host.runUntil(() -> AppHost.visibleTexts(list).contains(state), 20000);
        assertEquals("Home", ((TextView) row(list, state).findViewById(R.id.txt_system_name)).getText().toString());
    }

    @Test
    public void backOnTheLoginScreenClosesTheList() {
        @SuppressWarnings("unchecked")
        ActivityController<DeviceListActivity>[] c = new ActivityController[1];
        LoginActivity login = launch(host, c);
        // Back on the login screen comes back to the list as a result, and the list then finishes
        // itself.
        login.onBackPressed();
        AppHost.returnResult(c[0].get(), login);
        assertTrue(c[0].get().isFinishing());
        c[0].pause().stop().destroy();
    }

    @Test
    public void offlineModeListsTheHubFoundOnTheNetwork() {
        @SuppressWarnings("unchecked")
        ActivityController<DeviceListActivity>[] c = new ActivityController[1];
        LoginActivity login = launch(host, c);
        // Offline mode skips the cloud, so only hubs found on the network are listed, with the
        // local state alone.
        login.findViewById(R.id.btn_offline_mode).performClick();
        AppHost.returnResult(c[0].get(), login);
        DeviceListActivity list = c[0].get();
        host.runUntil(() -> AppHost.visibleTexts(list).contains("Home"), 20000);
        List<String> shown = AppHost.visibleTexts(list);
        assertTrue(shown.toString(), shown.contains(text(list, R.string.devicelist_offline_mode)));
        assertTrue(shown.toString(), shown.contains(text(list, R.string.devicelist_local_systems)));
        assertEquals(text(list, R.string.devicelist_state_local), ((TextView) row(list, "Home").findViewById(R.id.txt_system_state)).getText().toString());
    }

    @Test
    public void tappingASystemOpensItsHomePageAndAHubThatDoesNotAnswerReturnsWithTheError() throws Exception {
        // This hub is registered with the cloud and then stopped, so its system is listed but
        // never answers.
        HubStub gone = new HubStub(AppHost.SEED);
        gone.start();
        host.cloud.addSystem(1002, AppHost.LOGIN, gone, AppHost.SEED);
        gone.stop();
        DeviceListActivity list = loggedIn(host);

        ActivityController<DeviceActivity> c = open(host, list, text(list, R.string.devicelist_state_online) + ", " + text(list, R.string.devicelist_state_local));
        DeviceActivity device = c.get();
        host.runUntil(() -> device.findViewById(R.id.rv_RoomList) != null || device.isFinishing(), 30000);
        List<String> home = AppHost.visibleTexts(device);
        assertTrue(home.toString(), home.containsAll(List.of("Living room", "Bedroom", "Kitchen", "21.5°")));
        // The device is closed before the activity is destroyed, so its connection ends before the
        // next open.
        device.closeDevice();
        c.pause().stop().destroy();
        AppHost.returnResult(list, device);

        ActivityController<DeviceActivity> c2 = open(host, list, text(list, R.string.devicelist_state_offline));
        host.runUntil(c2.get()::isFinishing, 30000);
        // A hub that does not answer finishes the activity with result code 100. Returned to the
        // list, this shows the error text.
        assertEquals(100, org.robolectric.Shadows.shadowOf(c2.get()).getResultCode());
        c2.pause().stop().destroy();
        AppHost.returnResult(list, c2.get());
        assertTrue(AppHost.visibleTexts(list).contains(text(list, R.string.unable_to_connect_to_hub)));
    }

    @Test
    public void longPressOffersTheSystemMenuAndRenameShowsTheNewName() {
        DeviceListActivity list = loggedIn(host);
        row(list, "Home").performLongClick();
        List<String> menu = AppHost.visibleTexts(list);
        assertTrue(menu.toString(), menu.containsAll(List.of(text(list, R.string.rename), text(list, R.string.remove_device))));
        View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The item with id 0 opens the rename dialog, where the next steps type the new name.
        dialog.findViewById(0).performClick();

        View edit = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) edit.findViewById(R.id.et_edittext)).setText("Lake house");
        edit.findViewById(R.id.btn_yes).performClick();
        // The new name shows only after the list reloads it.
        host.runUntil(() -> AppHost.visibleTexts(list).contains("Lake house"), 20000);
    }

    @Test
    public void aStoredLoginListsTheSystemsAfterWhatsNewShownOnceAndTheDrawerOpensTheMessages() {
        MyApp.getApiClient().saveCredentials(AppHost.LOGIN, AppHost.PASSWORD);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // With a stored login, the list goes straight to its systems and first starts the
        // what's-new screen, not the login.
        Intent whatsNew = org.robolectric.Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(AppUpdateInfoActivity.class.getName(), whatsNew.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(AppUpdateInfoActivity.class, whatsNew).setup().get();
        info.findViewById(R.id.btn_continue).performClick();
        assertTrue(info.isFinishing());
        host.runUntil(() -> AppHost.visibleTexts(list).contains("Home"), 20000);
        // A second launch starts nothing, so what's-new shows only once.
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        assertEquals(null, org.robolectric.Shadows.shadowOf(list).getNextStartedActivity());

        ArrayList<View> messages = new ArrayList<>();
        // The drawer entry is found by its text.
        list.mainMenuList.findViewsWithText(messages, text(list, R.string.messages), View.FIND_VIEWS_WITH_TEXT);
        messages.get(0).performClick();
        assertEquals(GCMActivity.class.getName(), org.robolectric.Shadows.shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void demoLoginListsTheDemoSystemWhichOpensWithoutAHub() {
        @SuppressWarnings("unchecked")
        ActivityController<DeviceListActivity>[] c = new ActivityController[1];
        LoginActivity login = launch(host, c);
        ((EditText) login.findViewById(R.id.et_email)).setText("demo");
        ((EditText) login.findViewById(R.id.et_password)).setText("demo");
        login.findViewById(R.id.btn_login).performClick();
        host.runUntil(login::isFinishing, 20000);
        AppHost.returnResult(c[0].get(), login);
        DeviceListActivity list = c[0].get();
        host.runUntil(() -> AppHost.visibleTexts(list).contains("Demo"), 20000);

        DeviceActivity device = open(host, list, "Demo").get();
        // Either outcome ends the wait, so a failure to open shows up in the assert below rather
        // than as a timeout.
        host.runUntil(() -> device.findViewById(R.id.rv_RoomList) != null || device.isFinishing(), 30000);
        assertTrue(AppHost.visibleTexts(device).containsAll(List.of("Living room", "Bedroom", "Kitchen")));
    }
}
