package app.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.LoginActivity;
import com.teldevio.android.app.api.WundaDevice;
import com.wundasmart.app.R;

import app.device.SystemScreens;
import app.device.UserPrivilege;
import app.ui.dialog.TimePickerDialogFragment;
import app.util2.DataPointSender;
import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** What the dialogs hand back to the screens that open them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogResultsTest {
    /** A screen that opens the dialogs and takes their results. */
    public static class Screen extends Fragment implements DataPointSender {
        final List<String> sent = new ArrayList<>();
        int requestCode;
        int resultCode;
        Intent data;

        @Override
        public void sendDataPoint(int vid, String tid, String value) {
            sent.add(vid + ":" + tid + "=" + value);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    private AppCompatActivity activity;
    private Screen screen;

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        screen = new Screen();
        activity.getSupportFragmentManager().beginTransaction().add(screen, "screen").commitNow();
    }

    private void show(DialogFragment dialog) {
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        SystemScreens.dialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void numberEditorsStepWithinTheRangeAndSendTheValue() {
        show(DialogFactory.newInstance(screen, "Limit", 100, "tmax", "°C", 29.5f, 5, 30, 0.5f));
        tap(R.id.btn_ValueFloatPlus);
        tap(R.id.btn_ValueFloatPlus);
        assertTrue(SystemScreens.shows(activity, "30.0 °C"));
        tap(R.id.btn_yes);
        show(DialogFactory.newInstance(screen, "Hold", 100, "tmaxh", "°C", 2f, 5, 30, 1));
        tap(R.id.btn_ValueFloatMinus);
        tap(R.id.btn_yes);

        dialogs.ParamEditSheet sheet = dialogs.ParamEditSheet.newInstance("Delay", 0, "mod_del_room", "min", 0.5f, 0, 5, 0.5f);
        sheet.show(screen.getChildFragmentManager(), "sheet");
        shadowOf(Looper.getMainLooper()).idle();
        tap(R.id.btn_ValueFloatMinus);
        tap(R.id.btn_ValueFloatMinus);
        SystemScreens.tap(activity, activity.getString(android.R.string.ok));
        assertEquals(List.of("100:tmax=30.0", "100:tmaxh=5", "0:mod_del_room=0.0"), screen.sent);
    }

    @Test
    public void dateTimeDialogSendsThePickedTimeInSeconds() throws Exception {
        show(DateTimeDialogFragment.newInstance(screen, SystemScreens.demo().getRegister(1, "cvd")));
        ((DatePicker) SystemScreens.dialog().findViewById(R.id.ddt_calendar)).updateDate(2024, 0, 15);
        ((TimePicker) SystemScreens.dialog().findViewById(R.id.ddt_timepicker)).setHour(7);
        ((TimePicker) SystemScreens.dialog().findViewById(R.id.ddt_timepicker)).setMinute(30);
        tap(R.id.btn_ok);
        Calendar picked = Calendar.getInstance();
        picked.set(2024, 0, 15, 7, 30, 0);
        long sent = Long.parseLong(screen.sent.get(0).substring("1:cvd=".length()));
        assertEquals(picked.getTimeInMillis() / 60000, sent / 60);
    }

    @Test
    public void addDeviceCancelReportsNoChoice() {
        show(AddDeviceDialogFragment.newInstanceForFragment(screen, 1, "Add", AddDeviceDialogFragment.getRelayDevices(activity, true)));
        SystemScreens.tap(activity, activity.getString(R.string.cancel));
        assertEquals(Activity.RESULT_CANCELED, screen.resultCode);
        assertEquals("cancel", screen.data.getStringExtra("com.teldevio.android.app.dialogs.AddNewDeviceDialog"));
    }

    @Test
    public void copyToDayReturnsTheCheckedDaysButNeverTheSourceDay() {
        show(CopyToDayDialog.newInstance(screen, 7, "Copy", 2));
        assertFalse(SystemScreens.dialog().findViewById(R.id.cb_day2).isEnabled());
        tap(R.id.cb_day0);
        tap(R.id.cb_day5);
        tap(R.id.btn_ok);
        assertEquals(7, screen.requestCode);
        assertEquals(2, screen.data.getIntExtra("src_day", -1));
        assertArrayEquals(new boolean[] {true, false, false, false, false, true, false}, screen.data.getBooleanArrayExtra("cb"));
    }

    @Test
    public void shareDialogNeedsAValidLoginAndReturnsItWithThePrivilege() {
        show(ShareDeviceDialog.newInstance(screen, 3, "Share", "", 0, false));
        assertFalse(SystemScreens.dialog().findViewById(R.id.btn_yes).isEnabled());
        SystemScreens.field().setText(" ben@example.com ");
        tap(R.id.rb_Priv2);
        tap(R.id.btn_yes);
        assertEquals("ben@example.com", screen.data.getStringExtra("LOGIN"));
        assertEquals(2, screen.data.getIntExtra("PRIV", 0));

        show(ShareDeviceDialog.newInstance(screen, 4, "Share", "ben@example.com", 3, true));
        assertFalse(SystemScreens.field().isEnabled());
        tap(R.id.btn_remove);
        assertEquals(4, screen.requestCode);
        assertEquals("WundaShareDeviceDialog.ACTION_DELETE", screen.data.getAction());
        assertEquals(3, screen.data.getIntExtra("PRIV", 0));
    }

    @Test
    public void timePickerReturnsTheSlotAndLevel() {
        String[] labels = {"Off", "Eco", "Comfort", "Boost"};
        int[] colors = {1, 2, 3, 4};
        show(TimePickerDialogFragment.newInstance(screen, 5, "Add", 3, 12, 48, 1, labels, labels, colors));
        assertFalse(SystemScreens.dialog().findViewById(R.id.numberPicker22).isEnabled());
        tap(R.id.btn_mode_3);
        assertTrue(SystemScreens.shows(activity, "Boost"));
        tap(R.id.btn_save);
        assertEquals(5, screen.requestCode);
        assertEquals(3, screen.data.getIntExtra("Level", 0));
        assertEquals(3, screen.data.getIntExtra("Day", 0));
        assertEquals(12, screen.data.getIntExtra("HourStartNew", 0));
        assertEquals(48, screen.data.getIntExtra("HourStopNew", 0));

        // stop turned down to 00:00 keeps the range forward: 00:00 to 00:30
        show(TimePickerDialogFragment.newInstance(screen, 5, "Add", 3, 12, 48, 1, labels, labels, colors));
        NumberPicker stopHour = SystemScreens.dialog().findViewById(R.id.numberPicker2);
        stopHour.setValue(0);
        shadowOf(stopHour).getOnValueChangeListener().onValueChange(stopHour, 24, 0);
        tap(R.id.btn_save);
        assertEquals(0, screen.data.getIntExtra("HourStartNew", -1));
        assertEquals(1, screen.data.getIntExtra("HourStopNew", -1));
    }

    @Test
    public void privilegeChecksRefuseWithANoteBelowTheirLevel() throws Exception {
        assertFalse(DialogUtils2.checkAdminPrivilege(activity));
        assertEquals(activity.getString(R.string.no_privileges), ShadowToast.getTextOfLatestToast());
        WundaDevice demo = SystemScreens.demo();
        assertTrue(DialogUtils2.checkRootPrivilege(activity));
        assertTrue(DialogUtils2.checkWritePrivilege(activity, demo.getRegister(0, "ot_ch_sp")));
        demo.accessLevel = UserPrivilege.admin;
        assertTrue(DialogUtils2.checkAdminPrivilege(activity));
        assertFalse(DialogUtils2.checkRootPrivilege(activity));
        assertFalse(DialogUtils2.checkWritePrivilege(activity, demo.getRegister(0, "ot_ch_sp")));
        assertTrue(DialogUtils2.checkWritePrivilege(activity, demo.getRegister(100, "t_norm")));
        assertFalse(DialogUtils2.canShowDialog(null));
        activity.finish();
        assertFalse(DialogUtils2.canShowDialog(activity));
    }

    @Test
    public void passwordRecoverySendsTheResetForTheGivenAddress() throws Exception {
        AppHost host = new AppHost();
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.findViewById(R.id.btn_recovery_password).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            SystemScreens.field().setText(" " + AppHost.LOGIN + " ");
            SystemScreens.tap(login, login.getString(R.string.send_email));
            host.runUntil(() -> SystemScreens.shows(login, login.getString(R.string.password_reset_msg_sent)), 10000);
        } finally {
            host.stop();
        }
    }
}
