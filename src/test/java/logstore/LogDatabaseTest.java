package logstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.util2.Logger;
import pl.dorbezo.android.remotelog.RemoteLogSynchronizeIntentService;
import pl.dorbezo.android.remotelog.RemoteLogger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void disableRemoteLog() {
        // RemoteLogger is switched through a static call, so it is turned off after each test;
        // otherwise later tests would keep queuing lines.
        RemoteLogger.setEnabled(false);
    }

    @Test
    public void loggedLinesQueueOnlyWhileRemoteLogIsOnAndAFullBatchStartsTheSync() {
        ShadowApplication app = Shadows.shadowOf((Application) context);
        RemoteLogger.init(context);
        // This line is logged before remote logging is enabled, so it must leave the queue empty.
        Logger.info("Test", "not queued");
        assertEquals(0, LogDatabase.count(context));

        RemoteLogger.setEnabled(true);
        // 49 lines is one short of a batch: they are queued, but no sync is flagged or started.
        for (int i = 0; i < 49; i++) {
            Logger.debug("Test", "line " + i);
        }
        assertEquals(49, LogDatabase.count(context));
        assertFalse(LogDatabase.needsSync(context));
        assertNull(app.getNextStartedService());

        // The fiftieth line fills the batch. It flags the sync and starts
        // RemoteLogSynchronizeIntentService, also for a line logged with an exception.
        Logger.error("Test", "fiftieth", new IllegalStateException("x"));
        assertTrue(LogDatabase.needsSync(context));
        Intent started = app.getNextStartedService();
        assertEquals(RemoteLogSynchronizeIntentService.class.getName(), started.getComponent().getClassName());
    }
}
