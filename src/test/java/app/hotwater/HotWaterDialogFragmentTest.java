package app.hotwater;

import static app.room.RoomsHost.inDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teldevio.android.app.hotwater.HotWaterDetailsActivity;
import com.wundasmart.app.R;

import app.room.RoomsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The hot water mode dialog's branches: back to the schedule at once and its state, and no "off" before firmware 1.0.7.3. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HotWaterDialogFragmentTest {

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
    public void scheduleIsSentAtOnceWithoutATimeAndShowsTheScheduledState() throws Exception {
        phone.host.hub.setValue(0, "hw_mode", "1");
        // 7 × 12 = 84 pairs of "55", a schedule string of 168 characters.
        phone.host.hub.setValue(0, "hw_prog", "55".repeat(7 * 12));
        phone.connect();
        HotWaterDetailsActivity hotWater = phone.start(HotWaterDetailsActivity.class, new Intent());
        phone.click(hotWater.findViewById(R.id.iv_HotWaterCircle));
        assertTrue(((RadioButton) inDialog(R.id.rb_hotwater_on)).isChecked());
        phone.click(inDialog(R.id.rb_hotwater_schedule));
        // With schedule picked, the button reads OK instead of leading on to a time step.
        assertEquals("OK", ((Button) inDialog(R.id.btn_next)).getText().toString());
        phone.click(inDialog(R.id.btn_next));
        phone.host.runUntil(() -> "2".equals(phone.host.hub.value(0, "hw_mode")), 5000);
        // Schedule goes out at once as mode 2 with a boost time of 0, so no time is asked for.
        assertTrue(phone.requests.contains("cmd.cgi?cmd=3&hw_boost_time=0"));
        phone.host.runUntil(() -> "ON".equals(((TextView) hotWater.findViewById(R.id.tv_HotWaterStatus)).getText().toString()), 5000);
    }

    @Test
    public void offIsNotOfferedBeforeFirmware1073() throws Exception {
        phone.host.hub.setValue(0, "hw_mode", "0");
        phone.host.hub.setValue(0, "device_soft_version", "1.0.7.2");
        phone.connect();
        HotWaterDetailsActivity hotWater = phone.start(HotWaterDetailsActivity.class, new Intent());
        phone.click(hotWater.findViewById(R.id.iv_HotWaterCircle));
        assertEquals(View.GONE, inDialog(R.id.rb_hotwater_off).getVisibility());
        // With off hidden, mode 0 shows with on checked.
        assertTrue(((RadioButton) inDialog(R.id.rb_hotwater_on)).isChecked());
    }
}
