package app.util2;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Static helpers for texts sent to and read from the cloud and the hub, streams, hex, the network
 * state and a few view settings. Names and values travel URL-encoded (UTF-8) both ways: urlEncode
 * writes them, unescape reads them back.
 */
public abstract class StringUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * URL-encodes s as UTF-8 for a query parameter; null gives "".
     */
    public static String urlEncode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Cuts s to at most maxLength characters, then URL-encodes it, so the receiver gets at most
     * maxLength characters back.
     */
    public static String urlEncodeLimited(String s, int maxLength) {
        return urlEncode(truncate(s, maxLength));
    }

    /**
     * Reverses urlEncode. A value that is not valid URL encoding (a stray '%') comes back as it
     * was; null gives "".
     */
    public static String unescape(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * At most maxLength characters of s; null gives "".
     */
    public static String truncate(String s, int maxLength) {
        if (s == null) {
            return "";
        }
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    /**
     * Reads the whole stream and closes it. A read error is thrown on as a RuntimeException.
     */
    public static byte[] readBytes(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The stream's text as UTF-8, or defaultValue when it cannot be read.
     */
    public static String streamToString(InputStream in, String defaultValue) {
        try {
            return new String(readBytes(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The document as XML text without the declaration; "" when it cannot be written.
     */
    public static String toXmlString(Document document) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The start of toXmlString for the log: longer texts are cut to maxLength characters and end
     * in "...".
     */
    public static String xmlPreview(Document document, int maxLength) {
        String xml = toXmlString(document);
        return xml.length() > maxLength ? xml.substring(0, maxLength) + "..." : xml;
    }

    /**
     * Lower-case hex, two digits per byte.
     */
    public static String encodeHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[data[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * Reads hex of either case. Null, an odd length or a non-hex digit gives an empty array.
     */
    public static byte[] decodeHex(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return new byte[0];
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                return new byte[0];
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static String md5(byte[] data) {
        try {
            return encodeHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * The text id of a hub serial as the cloud lists it (DeviceItem.textId): the serial's letters
     * and digits in upper case, without the spaces, dashes or colons it may be written with. Null
     * gives "".
     */
    public static String encodeSerial(String serial) {
        if (serial == null) {
            return "";
        }
        return serial.replaceAll("[^0-9A-Za-z]", "").toUpperCase(Locale.ROOT);
    }

    /**
     * The serial for display: its text id in groups of six separated by spaces, as the pairing
     * screen asks for it.
     */
    public static String formatSerial(String serial) {
        String id = encodeSerial(serial);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < id.length(); i += 6) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(id, i, Math.min(i + 6, id.length()));
        }
        return sb.toString();
    }

    /**
     * Twelve hex digits become six colon-separated upper-case pairs; any other value is returned
     * unchanged.
     */
    public static String formatMac(String mac) {
        if (mac == null || !mac.matches("[0-9A-Fa-f]{12}")) {
            return mac;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(mac.substring(i, i + 2).toUpperCase(Locale.ROOT));
        }
        return sb.toString();
    }

    public static int parseIntOr(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Server dates are UTC; returns epoch milliseconds.
     */
    public static long parseDate(String pattern, String s) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(s).getTime();
    }

    /**
     * An e-mail address is the login of an account.
     */
    public static boolean isValidLogin(String login) {
        return login != null && Patterns.EMAIL_ADDRESS.matcher(login).matches();
    }

    /**
     * Title and subtitle text for the action bar: trimmed, and "" for null.
     */
    public static String formatTitle(String title) {
        return title == null ? "" : title.trim();
    }

    /**
     * Seconds as hours and minutes, e.g. 3900 gives "1:05"; a started minute counts as a whole
     * one.
     */
    public static String formatDuration(long seconds) {
        long minutes = (Math.max(seconds, 0) + 59) / 60;
        return String.format(Locale.ROOT, "%d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Some network is up that reaches the internet.
     */
    public static boolean isOnline(Context context) {
        NetworkCapabilities caps = activeCapabilities(context);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * The active network is a local one (Wi-Fi or Ethernet), so hubs on the LAN can be searched.
     */
    public static boolean hasLocalNetwork(Context context) {
        NetworkCapabilities caps = activeCapabilities(context);
        return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    public static boolean isWifiConnected(Context context) {
        NetworkCapabilities caps = activeCapabilities(context);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private static NetworkCapabilities activeCapabilities(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        Network network = cm.getActiveNetwork();
        return network == null ? null : cm.getNetworkCapabilities(network);
    }

    /**
     * The phone's switch from a Wi-Fi without internet to mobile data ("smart network switch"),
     * which drops the hub's own access point during setup.
     */
    public static boolean isWifiAutoSwitchEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "wifi_watchdog_poor_network_test_enabled", 0) == 1;
    }

    /**
     * The SSID of the connected Wi-Fi without quotes; "" when it is unknown.
     */
    public static String getWifiSsid(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        if (info == null || info.getSSID() == null || info.getSSID().equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        return info.getSSID().replaceAll("^\"|\"$", "");
    }

    /**
     * Frequency in MHz of the network ssid: the connected one's, else the last scan's; 2400 when
     * neither knows it.
     */
    public static int getWifiFrequency(String ssid, Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return 2400;
        }
        if (ssid.equals(getWifiSsid(context)) && wm.getConnectionInfo().getFrequency() > 0) {
            return wm.getConnectionInfo().getFrequency();
        }
        try {
            for (ScanResult result : wm.getScanResults()) {
                if (ssid.equals(result.SSID)) {
                    return result.frequency;
                }
            }
        } catch (SecurityException e) {
            // no location permission: scan results are not readable
        }
        return 2400;
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The given typeface, or the default one when there is none.
     */
    public static Typeface resolveTypeface(Typeface typeface) {
        return typeface != null ? typeface : Typeface.DEFAULT;
    }

    /**
     * Gives the view the light sans-serif face that DayView draws its texts with.
     */
    public static void applyStyle(TextView view) {
        view.setTypeface(resolveTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL)));
    }

    /**
     * Scales the bitmap down to fit maxWidth x maxHeight, keeping its proportions; a bitmap that
     * already fits is returned as it is.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1.0f) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Makes the app's CHANNEL_MAIN, which all its notifications use, if it is missing; returns its id. */
    public static String createNotificationChannel(Context context) {
        final String channelId = "CHANNEL_MAIN";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(channelId) == null) {
                nm.createNotificationChannel(new NotificationChannel(channelId,
                        context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return channelId;
    }

    /** The silent notification a foreground service shows while it works, on CHANNEL_MAIN. */
    public static Notification createNotification(Context context, String text) {
        return new NotificationCompat.Builder(context, createNotificationChannel(context))
                .setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSilent(true)
                .setOngoing(true)
                .build();
    }
}
