package com.teldevio.android.app.setup;

import static app.room.RoomsHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.teldevio.android.app.rooms.add.AddNewRoomActivity;
import com.teldevio.android.app.wizard.WizardActivity;
import com.wundasmart.app.R;

import app.room.RoomsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** First setup of an owner's system (SetupNewDeviceActivity), opened by DeviceActivity on connect. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupNewDeviceActivityTest {

    private RoomsHost phone;

    @Before
    public void start() throws Exception {
        phone = new RoomsHost();
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void answersAreWrittenWithSetupDoneThenRoomsAndDevicesCanBeAdded() throws Exception {
        // With hs_channel at 3, the hot-water answer is expected under hs_ch4_config below, so
        // changing this value moves the key that is checked.
        phone.host.hub.setValue(0, "hs_channel", "3");
        phone.openHome();
        // Opening home only records the start of the setup screen, so the test starts it itself
        // from that intent.
        Intent opened = phone.openedOnConnect;
        assertEquals(SetupNewDeviceActivity.class.getName(), opened.getComponent().getClassName());
        SetupNewDeviceActivity setup = phone.start(SetupNewDeviceActivity.class, opened);

        // London must be on screen before Warsaw is picked. Otherwise the time zone check below
        // would not show that the pick changed anything.
        assertTrue(texts(setup).contains("London"));
        phone.tapInDialog("Warsaw");
        phone.tapInDialog("Next");
        phone.tapInDialog("Hot water");
        phone.tapInDialog("Next");
        // The hub is written in the background. After the setup flag reads 1, the time zone and
        // hot-water values must already be there.
        phone.host.runUntil(() -> "1".equals(phone.host.hub.value(0, "setup")), 5000);
        assertEquals("Europe/Warsaw", phone.host.hub.value(0, "localtimezone"));
        assertEquals("1", phone.host.hub.value(0, "hs_ch4_config"));
        // The card shows only once the main thread has handled the end of setup.
        phone.idle();
        assertEquals(View.VISIBLE, setup.findViewById(R.id.cardview).getVisibility());

        phone.click(setup.findViewById(R.id.btn_add_room));
        // getNextStartedActivity removes the intent it returns, so the wizard check below sees
        // only the device install.
        assertEquals(AddNewRoomActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        phone.click(setup.findViewById(R.id.btn_install_devices));
        phone.tapInDialog("Relay BP5");
        Intent wizard = shadowOf(setup).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals(WizardActivity.ID_BP5, wizard.getIntExtra(WizardActivity.ARG_SCHEMA_TYPE, -1));
    }
}
