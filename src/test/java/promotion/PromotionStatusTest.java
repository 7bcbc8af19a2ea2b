package promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.wundasmart.app.R;

import app.device.SystemScreens;
import app.util2.StringUtils;
import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PromotionStatusTest {
    private final File JSON = new File(AppHost.app().getFilesDir(), "promotion_en.json");
    private final File BANNER = new File(AppHost.app().getFilesDir(), "promotion_en.png");

    /**
     * The stop time is in seconds, matching the callers' System.currentTimeMillis() / 1000 plus an
     * offset.
     */
    private void cache(boolean active, long stop, String md5) throws Exception {
        Files.writeString(JSON.toPath(), "{\"active\":" + active + ",\"number\":7,\"start\":0,\"stop\":" + stop
                + ",\"link\":\"https://shop.example/offer\",\"file_date\":0,\"file_md5\":\"" + md5 + "\",\"file_path\":\"\"}");
    }

    @Test
    public void promotionFromTheVendorsHostIsCachedAndStaysOffWhenInactive() throws Exception {
        AppHost host = new AppHost();
        try {
            // The stub's /ads/ answer is an inactive promotion, and fetchPromotion caches it in
            // promotion_en.json.
            new PromotionStatus(AppHost.app()).fetchPromotion();
            assertTrue(Files.readString(JSON.toPath()).contains("\"active\":false"));
            assertFalse(new PromotionStatus(AppHost.app()).isPromotionActive());
        } finally {
            host.stop();
        }
    }

    @Test
    public void activePromotionNeedsItsTimeAndBannerAndIsNewOnce() throws Exception {
        // Four bytes are enough for the banner file, and the cache entry carries their MD5.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        Files.write(BANNER.toPath(), png);
        cache(true, System.currentTimeMillis() / 1000 + 3600, StringUtils.md5(png));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PromotionStatus promotion = new PromotionStatus(activity);
        assertTrue(promotion.isPromotionActive());
        // isNewPromotion reports a promotion as new only on the first call.
        assertTrue(promotion.isNewPromotion());
        assertFalse(promotion.isNewPromotion());

        promotion.showPromotionDialog(activity, true);
        assertTrue(SystemScreens.shows(activity, activity.getString(R.string.promotion_dont_show_again)));
        SystemScreens.dialog().findViewById(R.id.img_promotion_banner).performClick();
        // The main looper is idled so that the click's browser intent has been started before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://shop.example/offer", browser.getDataString());

        // A stop 60 s in the past makes the promotion inactive even with "active" true.
        cache(true, System.currentTimeMillis() / 1000 - 60, "");
        assertFalse(new PromotionStatus(AppHost.app()).isPromotionActive());
        cache(true, System.currentTimeMillis() / 1000 + 3600, "");
        // With a future stop, a missing banner file also keeps the promotion inactive.
        BANNER.delete();
        assertFalse(new PromotionStatus(AppHost.app()).isPromotionActive());
    }
}
