package com.teldevio.android.app.wizard;

import static app.room.RoomsHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.teldevio.android.app.MyApp;
import com.wundasmart.app.R;

import app.room.RoomsHost;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;

import java.util.List;

/** Device wizards (WizardActivity, DeviceWizard, pairing steps) and the new-system wizard (NewDeviceWizardActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WizardActivityTest {

    private RoomsHost phone;

    @Before
    public void start() throws Exception {
        phone = new RoomsHost();
    }

    @After
    public void stop() {
        phone.stop();
    }

    private Fragment step(WizardActivity wizard) {
        return wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void press(WizardActivity wizard, int button) {
        phone.click(step(wizard).getView().findViewById(button));
    }

    @Test
    public void sensorWizardPairsTheRoomsSensorOnTheHub() throws Exception {
        phone.connect();
        // as the outputs page of a new room (the fourth) starts it for a BT4
        WizardActivity wizard = phone.start(WizardActivity.class, new Intent()
                .putExtra(WizardActivity.ARG_SCHEMA_TYPE, WizardActivity.ID_BT4).putExtra(WizardActivity.ARG_ROOM_ID, 3));
        press(wizard, R.id.btn_continue);
        press(wizard, R.id.btn_next);
        press(wizard, R.id.btn_next);
        assertTrue(step(wizard) instanceof WizardPairFragment);
        press(wizard, R.id.btn_action);
        phone.host.runUntil(() -> step(wizard) instanceof WizardPairSuccessFragment, 10000);
        assertTrue(phone.requests.contains("bind.cgi?vid=4&time=60&room=3"));
        assertEquals("1", phone.host.hub.value(4, "s"));

        press(wizard, R.id.btn_action);
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertEquals(4, shadowOf(wizard).getResultIntent().getIntExtra("ARG_DEVICE_VID", -1));
    }

    @Test
    public void videoOnlyKeepsTheLinksStepAndAnUnknownTypeEndsAtOnce() throws Exception {
        phone.connect();
        WizardActivity video = phone.start(WizardActivity.class, new Intent()
                .putExtra(WizardActivity.ARG_SCHEMA_TYPE, WizardActivity.getSchemaIdForType("TH3K")).putExtra(WizardActivity.ARG_VIDEO_ONLY, true));
        assertTrue(step(video) instanceof WizardLinksFragment);
        assertTrue(texts(video).contains("OK"));
        press(video, R.id.btn_continue);
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());

        WizardActivity unknown = phone.start(WizardActivity.class, new Intent()
                .putExtra(WizardActivity.ARG_SCHEMA_TYPE, WizardActivity.getSchemaIdForType("XY9")));
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void aStepReachedWhileTheWizardIsStoppedShowsWhenItComesBack() {
        ActivityController<WizardActivity> controller = Robolectric.buildActivity(WizardActivity.class, new Intent(AppHost.app(), WizardActivity.class)
                .putExtra(WizardActivity.ARG_SCHEMA_TYPE, WizardActivity.ID_QUICK_GUIDE)).setup();
        WizardActivity wizard = controller.pause().stop().get();
        wizard.goNext();
        controller.start().resume();
        phone.idle();
        assertSame(wizard.wizard.getStep(1), step(wizard));
    }

    @Test
    public void newSystemWizardReturnsTheNameOfTheSystemTakenOverByTransferCode() throws Exception {
        phone.login();
        String code = ((Element) MyApp.getApiClient().manageGa(AppHost.SYSTEM_ID, 2).getElementsByTagName("gacode").item(0)).getAttribute("code");
        NewDeviceWizardActivity start = phone.start(NewDeviceWizardActivity.class, new Intent());
        assertTrue(texts(start).containsAll(List.of("Hub 2.0", "System transfer")));
        phone.tapInDialog("System transfer");
        WizardActivity wizard = phone.host.startRequested(start, WizardActivity.class).get();
        phone.idle();
        press(wizard, R.id.btn_next);
        ((EditText) step(wizard).getView().findViewById(R.id.et_transfer_code)).setText(code);
        press(wizard, R.id.btn_continue);
        phone.host.runUntil(() -> step(wizard).getView().findViewById(R.id.et_hubname) != null, 5000);
        ((EditText) step(wizard).getView().findViewById(R.id.et_hubname)).setText("Cottage");
        press(wizard, R.id.btn_finish);
        phone.host.runUntil(wizard::isFinishing, 5000);

        AppHost.returnResult(start, wizard);
        assertTrue(start.isFinishing());
        assertEquals("Cottage", shadowOf(start).getResultIntent().getStringExtra("com.wundasmart.app.DATA_DEVICE_NAME"));
    }
}
