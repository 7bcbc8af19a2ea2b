package pl.dorbezo.android.remotelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teldevio.android.app.MyApp;

import app.util2.Logger;
import host.AppHost;
import logstore.LogDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The remote log: the app's log lines queued while enabled and uploaded to the vendor's log host. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLogTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        host.provideService(RemoteLogSynchronizeIntentService.class);
        MyApp.getApiClient().loginStandard(false, AppHost.LOGIN, AppHost.PASSWORD);
    }

    @After
    public void stop() {
        RemoteLogger.setEnabled(false);
        host.stop();
    }

    private boolean uploaded(String line) {
        // CloudStub adds to logs inside its own synchronized handler, so the list is read under
        // the same lock.
        synchronized (host.cloud) {
            for (String l : host.cloud.logs)
                if (l.contains(line))
                    return true;
        }
        return false;
    }

    @Test
    public void linesQueueWhileEnabledAndGoUpInBatchesOfFifty() {
        Logger.info("Test", "before");
        assertEquals(0, LogDatabase.count(AppHost.app()));
        // the cloud turns it on for an account with the "log" attribute (ApiClient)
        RemoteLogger.setEnabled(true);
        for (int i = 0; i < 49; i++)
            Logger.info("Test", "line " + i);
        // With fewer than fifty lines queued, running the started services must upload nothing.
        // The queue is only checked as "at least 49".
        host.deliverStartedServices();
        assertTrue(LogDatabase.count(AppHost.app()) >= 49);
        assertTrue(host.cloud.logs.isEmpty());

        for (int i = 49; i < 60; i++)
            Logger.warn("Test", "line " + i);
        host.runUntil(() -> uploaded("line 59"), 10000);
        // The stub stores a remotelog.php upload as the login, a bar and the decoded body, so this
        // checks that the body begins with "text=".
        assertTrue(uploaded(AppHost.LOGIN + "|text="));
        assertTrue(uploaded("|Test|line 0\n"));
        // "before" was logged while remote logging was off and must never reach the host.
        assertTrue(!uploaded("before"));
        host.runUntil(() -> LogDatabase.count(AppHost.app()) == 0, 10000);

        // an upload that fails keeps the lines and adds the reason
        System.setProperty("app.url.remotelog", "http://127.0.0.1:9/");
        Logger.info("Test", "kept");
        RemoteLogger.synchronize(AppHost.app());
        // At least two rows are left: the kept line plus the failure reason.
        host.runUntil(() -> LogDatabase.count(AppHost.app()) >= 2, 10000);
        assertTrue(!uploaded("kept"));
    }
}
