package app.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.api.WundaDevice;
import com.wundasmart.app.R;

import app.device.SystemScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * Target fragment that records the id the dialog reports; -1 means nothing was picked.
     */
    public static class Screen extends Fragment implements RoomBackgroundDialog.BackgroundSelectedListener {
        int picked = -1;

        @Override
        public void onBackgroundSelected(int id) {
            picked = id;
        }
    }

    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * Gives the URL extra of the next started activity, or null when nothing was started.
     */
    private String opened() {
        android.content.Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getStringExtra("ARG_URL");
    }

    @Test
    public void helpOpensTheBrowserOnTheKeysPageTheSupportHubOrTheQuestion() {
        HelpLinks.openHelp(activity, "HELP_DeviceConnectError2");
        assertEquals("https://www.heating-co.example/homes/help-articles/", opened());
        HelpLinks.openHelp(activity, "HELP_SystemSettings_DeviceList");
        assertEquals("https://www.heating-co.example/homes/support-hub/", opened());
        // An empty help key opens nothing.
        HelpLinks.openHelp(activity, "");
        assertNull(opened());
        HelpLinks.openQuestionPage(activity, R.integer.SupportPage_IdentifyDevice);
        assertEquals("https://support.heating-co.example/en/question,10/#start", opened());
        assertEquals("https://support.heating-co.example/en", HelpLinks.supportUrl(activity, R.integer.SupportPage_MAIN, true));
    }

    @Test
    public void roomBackgroundDialogReturnsThePickedImage() {
        Screen screen = new Screen();
        activity.getSupportFragmentManager().beginTransaction().add(screen, "screen").commitNow();
        RoomBackgroundDialog.newInstanceForTarget(screen, 0, 5).show(activity.getSupportFragmentManager(), "");
        // The dialog is committed asynchronously, so idling the main looper lets it appear before
        // its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = SystemScreens.dialog().findViewById(R.id.lv);
        // Position 7 comes back as 8, so the reported id is not the list position.
        list.performItemClick(null, 7, 0);
        assertEquals(8, screen.picked);
    }

    @Test
    public void boilerStatusReadsTheStatusBitsAndFallsBackToTheSetpointRange() throws Exception {
        WundaDevice demo = SystemScreens.demo();
        OpenThermStatus boiler = new OpenThermStatus(demo);
        assertTrue(boiler.isCommOk() && boiler.isChActive() && boiler.isFlameOn());
        assertFalse(boiler.isFault());
        assertEquals("48°C", boiler.getFlowTemperature());
        assertEquals(20f, boiler.getMinChSetpoint(), 0);

        // Status 1 alone gives a fault with no CH or flame, and comm 2 is not OK. An empty or
        // unparseable setpoint falls back to its default: CH max 80, DHW min 40.
        demo.setRegisterValue(0, "ot_status", "1");
        demo.setRegisterValue(0, "ot_comm", "2");
        demo.setRegisterValue(0, "ot_ch_max_sp", "");
        demo.setRegisterValue(0, "ot_dhw_min_sp", "x");
        boiler = new OpenThermStatus(demo);
        assertTrue(boiler.isFault());
        assertFalse(boiler.isCommOk() || boiler.isChActive() || boiler.isFlameOn());
        assertEquals(80f, boiler.getMaxChSetpoint(), 0);
        assertEquals(40f, boiler.getMinDhwSetpoint(), 0);
    }
}
