package app.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.teldevio.android.app.wizard.WizardActivity;
import com.wundasmart.app.R;

import app.device.SystemScreens;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The generic wizard steps, in the wizards that use them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WizardStepsTest {
    private AppHost host;
    private WizardActivity wizard;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        SystemScreens.close(host);
    }

    private void startWizard(int schema) {
        wizard = SystemScreens.start(host, WizardActivity.class,
                new Intent(AppHost.app(), WizardActivity.class).putExtra(WizardActivity.ARG_SCHEMA_TYPE, schema).putExtra(WizardActivity.ARG_ROOM_ID, -1));
    }

    private void click(int id) {
        wizard.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void infoStepsGoForwardAndBackAndSkipEndsTheGuide() {
        startWizard(WizardActivity.ID_QUICK_GUIDE);
        assertEquals(View.INVISIBLE, wizard.findViewById(R.id.btn_prev).getVisibility());
        click(R.id.btn_next);
        assertTrue(SystemScreens.shows(wizard, wizard.getString(R.string.wizard_quick_guide_Pre_Defined_Temperatures_title)));
        click(R.id.btn_prev);
        assertTrue(SystemScreens.shows(wizard, wizard.getString(R.string.wizard_quick_guide_main_screen)));
        click(R.id.btn_skip);
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void supportStepShowsTheSupportPage() {
        startWizard(WizardActivity.ID_TH3);
        click(R.id.btn_continue);
        click(R.id.btn_next);
        click(R.id.btn_next);
        WebView web = wizard.findViewById(R.id.webview);
        assertEquals("https://support.heating-co.example/en/short,13/", shadowOf(web).getLastLoadedUrl());
        // a phone without a dialer or mail app stays on the page
        shadowOf(AppHost.app()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+48221234567"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:support@heating-co.example"));
    }

    @Test
    public void relayTypeStepPairsARelayWhenContinueIsTappedAtOnceAndTheHotWaterRelayWhenChosen() throws Exception {
        host.hub.setValue(90, "s", "0");
        SystemScreens.open(host, null);
        startWizard(WizardActivity.ID_BP1);
        click(R.id.btn_continue);
        click(R.id.btn_action);
        host.runUntil(() -> "1".equals(host.hub.value(72, "s")), 15000);

        startWizard(WizardActivity.ID_BP1);
        ((RadioButton) wizard.findViewById(R.id.rb_hotwater)).setChecked(true);
        click(R.id.btn_continue);
        click(R.id.btn_action);
        host.runUntil(() -> "1".equals(host.hub.value(90, "s")), 15000);

        // both relay slots (71, 72) are bound now: no slot is left for a third relay
        startWizard(WizardActivity.ID_BP1);
        click(R.id.btn_continue);
        click(R.id.btn_action);
        host.runUntil(() -> SystemScreens.dialog() != null, 15000);
        assertEquals(null, host.hub.value(73, "s"));
        assertTrue(wizard.findViewById(R.id.btn_action).isEnabled());
    }
}
