package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import com.teldevio.android.app.activities.WebBrowserActivity;
import com.wundasmart.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The support screen from the list's drawer, and its pages in the app's browser. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void supportFromTheDrawerOpensItsPagesAndHandsPhoneAndPdfLinksOn() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        String support = list.getString(R.string.contact_support_help);
        for (int i = 0; i < list.mainMenuList.getChildCount(); i++) {
            Button b = list.mainMenuList.getChildAt(i).findViewById(R.id.btn_action);
            if (b.getText().toString().equals(support))
                b.performClick();
        }
        Intent started;
        while (!(started = shadowOf(app).getNextStartedActivity()).getComponent().getClassName().equals(InfoActivity.class.getName())) {
        }
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
        assertTrue(String.join("|", host.AppHost.visibleTexts(info)).contains(MyApp.appServices.getVersion()));

        info.findViewById(R.id.txt_phone).performClick();
        assertEquals("tel:" + info.getString(R.string.info_phone), shadowOf(app).getNextStartedActivity().getDataString());
        info.findViewById(R.id.btn_full_user_guide).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), page.getComponent().getClassName());

        WebView web = Robolectric.buildActivity(WebBrowserActivity.class, page).setup().get().findViewById(R.id.webview);
        assertEquals(info.getString(R.string.info_full_user_guide_link), shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/manual.pdf");
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:123");
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/faq");
        assertEquals("https://example.com/faq", shadowOf(web).getLastLoadedUrl());

        // a tablet without a dialer or PDF viewer: the taps leave the screens as they are
        shadowOf(app).checkActivities(true);
        info.findViewById(R.id.txt_phone).performClick();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/manual.pdf"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:123"));
    }
}
