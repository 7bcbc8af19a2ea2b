package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.geo.LocationHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void presenceChangeWaitsUntilTheHubHasThatState() {
        LocationDatabase db = new LocationDatabase(context);
        // A location saved with its state needs no update until that state changes.
        db.saveLocation(5, 52.0, 21.0, 300f, true);
        assertFalse(LocationDatabase.isUpdateRequired(context));
        assertEquals(300f, new LocationHelpers(context).getDistance(5), 0);
        // An id with no saved location reads as distance 0.
        assertEquals(0f, new LocationHelpers(context).getDistance(6), 0);

        // A state change is pending until the hub reports that same state.
        db.updateState(5, false);
        assertTrue(LocationDatabase.isUpdateRequired(context));
        // A report of the old state does not clear the newer change.
        db.markSaved(5, true);
        assertTrue(LocationDatabase.isUpdateRequired(context));
        db.markSaved(5, false);
        assertFalse(LocationDatabase.isUpdateRequired(context));

        db.updateState(5, true);
        // Deleting a location also drops its pending change.
        db.deleteLocation(5);
        assertFalse(LocationDatabase.isUpdateRequired(context));
        db.close();
    }

    @Test
    public void eachFailedTryCountsSoTheTenTryCapTrips() {
        LocationDatabase db = new LocationDatabase(context);
        db.saveLocation(5, 52.0, 21.0, 300f, false);
        db.updateState(5, true);
        int attempts = 0;
        // Each getAttempts call counts one try. Ten calls read 10, which is the cap this test
        // trips.
        for (int i = 0; i < 10; i++) {
            attempts = db.getAttempts(5);
        }
        assertEquals(10, attempts);
        // A new transition starts its own count.
        db.updateState(5, false);
        // After a new change the count restarts, and this call counts as its first try.
        assertEquals(1, db.getAttempts(5));
        // An unknown id reads 0.
        assertEquals(0, db.getAttempts(99));
        db.close();
    }
}
