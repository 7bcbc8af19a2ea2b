package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.teldevio.android.app.activities.YouTubePlayerActivity;
import com.wundasmart.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** A help video as the wizard's links open it: a page holding the YouTube player for the video. */
@RunWith(RobolectricTestRunner.class)
public class YouTubePlayerHtmlTest {

    @Test
    public void playerPageLoadsTheVideoInALoopingEmbeddedPlayer() {
        // Any activity can start the player.
        AppCompatActivity wizard = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        YouTubePlayerActivity.startActivity(wizard, "vid_42");
        // The intent is taken as startActivity built it, so the player receives the real extras.
        Intent started = shadowOf(wizard).getNextStartedActivity();
        ActivityController<YouTubePlayerActivity> c = Robolectric.buildActivity(YouTubePlayerActivity.class, started).setup();
        WebView web = c.get().findViewById(R.id.webview);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // The page is loaded with the YouTube origin as its base URL.
        assertEquals("https://www.youtube.com", page.baseUrl);
        assertTrue(page.data.startsWith("<html>\n    <head>"));
        assertTrue(page.data.contains("videoId: 'vid_42',"));
        assertTrue(page.data.contains("padding-bottom: 0%;"));
        assertTrue(page.data.contains("<script src=\"https://www.youtube.com/iframe_api\"></script>"));
        // Restarting on ENDED is what makes the player loop.
        assertTrue(page.data.contains("if (event.data == YT.PlayerState.ENDED) { player.playVideo(); }"));
        assertTrue(page.data.endsWith("</html>"));
        // Walks the activity through its remaining lifecycle so the WebView is released.
        c.pause().stop().destroy();
    }
}
