package app.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirmwareVersionTest {

    private static int compare(String a, String b) {
        // signum, because compareTo may return any magnitude.
        return Integer.signum(new FirmwareVersion(a).compareTo(new FirmwareVersion(b)));
    }

    @Test
    public void partsCompareAsNumbersAndMissingPartsAreZero() {
        // Parts compare as numbers: 10 is above 9, where a text compare would say the opposite.
        assertEquals(1, compare("1.0.10", "1.0.9"));
        assertEquals(-1, compare("1.0.5.39", "1.0.5.40"));
        assertEquals(0, compare("1.0", "1.0.0.0"));
        assertEquals(1, compare("2", "1.9.9"));
        // The empty string reads as 0, which is below 0.0.1.
        assertEquals(-1, compare("", "0.0.1"));
    }

    @Test
    public void oddPartsReadTheirLeadingDigits() {
        // "7b" reads as 7, and "x", with no leading digits, reads as 0.
        assertEquals(0, compare("1.0.7b", "1.0.7"));
        assertEquals(0, compare("1.x.3", "1.0.3"));
        // null reads as version 0.
        assertTrue(new FirmwareVersion(null).compareTo(new FirmwareVersion("0")) == 0);
    }

    @Test
    public void majorMinorAndText() {
        assertEquals("4.0", new FirmwareVersion("4.0").getMajorMinor());
        assertEquals("4.0", new FirmwareVersion("4.0.2.7").getMajorMinor());
        // A missing minor part is 0.
        assertEquals("5.0", new FirmwareVersion("5").getMajorMinor());
        // Surrounding whitespace is trimmed.
        assertEquals("1.0.5.40", new FirmwareVersion(" 1.0.5.40 ").toString());
    }
}
