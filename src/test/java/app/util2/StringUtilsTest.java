package app.util2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.device.DeviceItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringUtilsTest {

    private static Document xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    @Test
    public void lanSerialMatchesTheCloudTextId() throws Exception {
        // The device list merges a hub found on the LAN with the cloud entry whose tid equals the
        // encoded serial; the LAN reply may carry the serial in lower case and grouped.
        Element dev = xml("<list><device id=\"7\" name=\"Home%20hub\" type=\"wunda\" hw=\"4.0\""
                + " tid=\"0A1B2C3D4E5F\" soft_ver=\"1.0.5.40\" privileges=\"4\"/></list>").getDocumentElement();
        DeviceItem item = new DeviceItem();
        item.readFromXml((Element) dev.getElementsByTagName("device").item(0));

        // A lower-case serial with a space, and one with colon separators, must both encode to the
        // upper-case cloud tid.
        assertEquals(item.textId, StringUtils.encodeSerial("0a1b2c 3d4e5f"));
        assertEquals(item.textId, StringUtils.encodeSerial("0A:1B:2C:3D:4E:5F"));
        // The name attribute is URL-escaped, and %20 reads as a space.
        assertEquals("Home hub", item.name);
        assertEquals("0A1B2C 3D4E5F", StringUtils.formatSerial("0a1b2c3d4e5f"));
        // A null serial encodes to an empty string rather than throwing.
        assertEquals("", StringUtils.encodeSerial(null));
    }

    @Test
    public void urlValuesRoundTripAndBadEscapesStayAsTheyCame() {
        // &, %, + and a non-ASCII letter all need escaping, and the round trip must give each
        // back.
        String name = "Kuchnia & salon 100% + \u0141azienka";
        assertEquals(name, StringUtils.unescape(StringUtils.urlEncode(name)));
        // A % not followed by two hex digits stays literal instead of failing.
        assertEquals("50%", StringUtils.unescape("50%"));
        assertEquals("%2", StringUtils.unescape("%2"));
        assertEquals("", StringUtils.unescape(null));
        assertEquals("", StringUtils.urlEncode(null));
    }

    @Test
    public void limitedEncodingCutsTheTextNotTheEscapes() {
        String name = "\u0141\u0141\u0141\u0141";
        // Cutting the encoded text would split a %XX escape; the limit applies to characters.
        assertEquals("%C5%81%C5%81", StringUtils.urlEncodeLimited(name, 2));
        assertEquals("\u0141\u0141", StringUtils.unescape(StringUtils.urlEncodeLimited(name, 2)));
        assertEquals("ab", StringUtils.truncate("abc", 2));
        assertEquals("abc", StringUtils.truncate("abc", 32));
        assertEquals("", StringUtils.truncate(null, 32));
    }

    @Test
    public void xmlTextAndPreview() throws Exception {
        Document d = xml("<?xml version=\"1.0\"?><hardware sn=\"1\"/>");
        // The XML declaration is left out of the text.
        assertEquals("<hardware sn=\"1\"/>", StringUtils.toXmlString(d));
        // The preview keeps the first 9 characters, "<hardware", and adds "...". A limit past the
        // length returns the full text without dots.
        assertEquals("<hardware...", StringUtils.xmlPreview(d, 9));
        assertEquals("<hardware sn=\"1\"/>", StringUtils.xmlPreview(d, 200));
    }

    @Test
    public void hexReadsEitherCaseAndRejectsBrokenInput() {
        byte[] data = {0, 15, (byte) 0xA5, (byte) 0xFF};
        // Output is lower case, and each byte is two digits, so 0 becomes "00".
        assertEquals("000fa5ff", StringUtils.encodeHex(data));
        assertArrayEquals(data, StringUtils.decodeHex("000FA5ff"));
        // Odd length, non-hex digits and null all give an empty array rather than an exception.
        assertEquals(0, StringUtils.decodeHex("abc").length);
        assertEquals(0, StringUtils.decodeHex("zz").length);
        assertEquals(0, StringUtils.decodeHex(null).length);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtils.md5("abc".getBytes()));
    }

    @Test
    public void numbersDatesAndDurations() throws Exception {
        assertEquals(3, StringUtils.parseIntOr("x", 3));
        // The leading space is accepted. "x" falls back to the default.
        assertEquals(2, StringUtils.parseIntOr(" 2", 3));
        // 86400000 ms is one day after the epoch, which holds only if the text is read as UTC,
        // whatever the default zone.
        assertEquals(86400000L, StringUtils.parseDate("yyyy-MM-dd HH:mm:ss", "1970-01-02 00:00:00"));
        assertEquals("1:05", StringUtils.formatDuration(3900));
        assertEquals("0:01", StringUtils.formatDuration(1));
        assertEquals("0:00", StringUtils.formatDuration(0));
        assertEquals("00:11:22:AA:BB:CC", StringUtils.formatMac("001122aabbcc"));
        // A value that is already separated, or too short, passes through unchanged.
        assertEquals("00:11:22", StringUtils.formatMac("00:11:22"));
    }
}
