package app.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.util2.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationHelperTest {

    @Test
    public void encodedPositionReadsBackPlainOrStillEscaped() {
        String value = LocationHelper.encode(52.229676, 21.012229);
        // Each encoded position must parse both as written and after one round of URL encoding,
        // and both forms must give the same coordinates.
        for (String read : new String[]{value, StringUtils.urlEncode(value)}) {
            LocationHelper loc = LocationHelper.parse(read);
            assertTrue(loc.isValid());
            assertEquals(52.229676, loc.getLatitude(), 1e-9);
            assertEquals(21.012229, loc.toLocation().getLongitude(), 1e-9);
        }
    }

    @Test
    public void unsetOrBrokenValuesAreInvalid() {
        // Covers null, empty, a bare number, a missing longitude, and a latitude or longitude just
        // past ±90 or ±180; each must be invalid and give no Location.
        for (String value : new String[]{null, "", "0", "{\"lat\":52.2}", "{\"lat\":91,\"lng\":0}", "{\"lat\":1,\"lng\":-181}"}) {
            LocationHelper loc = LocationHelper.parse(value);
            assertFalse(value, loc.isValid());
            assertNull(value, loc.toLocation());
        }
    }

    @Test
    public void movedMeansMoreThanAMetreFromTheFenceCentre() {
        // 0.000005° of latitude is about 0.6 m and 0.0001° about 11 m, so the one-metre threshold
        // falls between the two checks.
        LocationHelper loc = LocationHelper.parse(LocationHelper.encode(52.0, 21.0));
        assertFalse(loc.hasMoved(52.0, 21.0));
        assertFalse(loc.hasMoved(52.000005, 21.0));   // about 0.6 m
        assertTrue(loc.hasMoved(52.0001, 21.0));      // about 11 m
    }
}
