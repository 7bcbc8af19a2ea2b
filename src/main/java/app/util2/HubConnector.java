/*
 * Joins the hub's own Wi-Fi network, then either streams a firmware asset to it over a raw TCP
 * socket while relaying its status lines, or reads its hardware details as XML over HTTP.
 * startFirmwareUpdate sets the SSID, listener and asset path, then connectToHub2 picks a path by
 * API level: a specifier-based network request on Android 10 and above, or a saved open network
 * configuration plus a one-second re-enable loop below it. When the hub network becomes available,
 * onHubReady starts worker threads, and in firmware mode readHubStatus launches sendFirmware once
 * the hub asks for the image. Every status outcome ends in disconnect2, which unbinds the process,
 * unregisters the callback and removes saved hub configurations.
 */
package app.util2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HubConnector {
    /**
     * Used for both the HTTP requests and the firmware socket, so both follow the same system
     * property.
     */
    private String hubAddress = System.getProperty("app.addr.hubap", "192.168.1.1");

    /**
     * Replaced by startFirmwareUpdate before connecting; every SSID comparison goes through
     * quotedSsid, so changing it here changes which saved networks are matched and removed.
     */
    private String ssid = "HUB_Switch";

    private Context context;
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;

    private String firmwarePath = null;
    private boolean firmwareMode = false;
    /**
     * Set true only by connectLegacy and cleared by the SDK 28 callback or disconnect2;
     * reconnectLoop keeps running until it is cleared.
     */
    private boolean connecting = false;
    private StatusListener listener = null;

    /**
     * Zero until readFirmwareBytes runs on the sender thread, so status lines that arrive earlier
     * produce no progress.
     */
    private long firmwareSize = 0;

    public interface HubListener {

    }

    /**
     * Filled from attributes of the first hardware element in info.cgi; accessRecord holds decoded
     * text rather than the raw attribute.
     */
    public static class HubInfo {
        public String serialNumber;
        public String productSerial;
        public String type;
        public String softwareVersion;
        public String hardwareVersion;
        public String macAddress;
        public String uniqueId;
        public String randomHash;
        public String accessRecord;
    }

    /**
     * Hub connector constructor
     *
     * @param context Application context
     */
    public HubConnector(Context context) {
        this.context = context;

        // System services come from the application context, so they are not tied to an activity's
        // lifetime.
        this.connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (this.wifiManager != null) {
            // Turns Wi-Fi on up front so that a later connect attempt has an active radio to use.
            this.wifiManager.setWifiEnabled(true);
        }
    }

    final ConnectivityManager.NetworkCallback sdk28Callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // WifiInfo reports the SSID wrapped in double quotes, which is why the comparison
            // below uses quotedSsid.
            Logger.debug("WiFiHelpers", "onAvailable() Hub SDK28. SSID: " + wifiManager.getConnectionInfo().getSSID());
            if (wifiManager.getConnectionInfo().getSSID().equals(quotedSsid())) {
                // Clearing the flag stops reconnectLoop on its next check, so no further re-enable
                // attempts follow a successful join.
                connecting = false;
                onHubReady();
            }
        }
    };

    final ConnectivityManager.NetworkCallback mainCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Logger.debug("WiFiHelpers", "onAvailable() Main");
        }
    };

    final ConnectivityManager.NetworkCallback sdk29Callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Logger.debug("WiFiHelpers", "onAvailable() Hub SDK29");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Binding the whole process makes later sockets and HTTP requests go through the
                // hub network, even though that network has no internet.
                connectivityManager.bindProcessToNetwork(network);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(network);
            }
            onHubReady();
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Logger.debug("WiFiHelpers", "onLost() Hub SDK29");
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            Logger.debug("WiFiHelpers", "onUnavailable() Hub SDK29");
        }
    };

    private void connectToHub2() {
        int sdk = Build.VERSION.SDK_INT;
        Logger.debug("WiFiHelpers", "connectToHub(). SDK: " + sdk);
        // Android 10 and above only allow a specifier request here; older releases fall back to
        // adding a saved configuration directly.
        if (sdk >= Build.VERSION_CODES.Q) {
            connectSdk29();
        } else {
            connectLegacy();
        }
    }

    private void connectLegacy() {
        Logger.debug("WiFiHelpers", "connectToHub(): Android <10: (wifiManager != null): " + (wifiManager != null));
        if (wifiManager == null) {
            return;
        }
        // Deletes earlier saved copies first, so each attempt starts from a single fresh
        // configuration with a known networkId.
        removeStaleHubNetworks();

        // Drops the internet and trusted capabilities that the builder adds by default, so the
        // hub's local-only network can satisfy the request.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        connectivityManager.requestNetwork(request, sdk28Callback);
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = quotedSsid();
        // The hub network is added as open, with no key management.
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int networkId = wifiManager.addNetwork(wifiConfig);
        // Disconnecting, then enabling with true (which disables the other saved networks), then
        // reconnecting pushes the device onto the hub network instead of staying on its current
        // one.
        wifiManager.disconnect();
        boolean s = wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
        Logger.debug("WiFiHelpers", "Enable network: " + s);
        connecting = true;
        // The retry loop runs only with fine location granted, because it needs the list of saved
        // networks.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            new Thread(this::reconnectLoop).start();
        }
    }

    private void connectSdk29() {
        Logger.debug("WiFiHelpers", "connectToHub(): Android 10");
        // Matching is by SSID alone; the system asks the user to confirm, then reports through
        // sdk29Callback.
        WifiNetworkSpecifier specifier = WifiSpecifiers.createBuilder()
                .setSsid(this.ssid)
                .build();
        // Create the network request, and set the specifier
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();
        connectivityManager.requestNetwork(request, sdk29Callback);
    }

    private byte[] readFirmwareBytes() throws IOException {
        AssetFileDescriptor afd = context.getAssets().openFd(firmwarePath);
        // Records the asset length for progress; openFd only works on assets stored uncompressed
        // in the APK.
        this.firmwareSize = afd.getLength();
        InputStream is = afd.createInputStream();

        byte[] buf = new byte[8192];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();


        // The hub gets the length as decimal text plus a semicolon before the raw bytes; a
        // 1048576-byte asset is sent as "1048576;" followed by the file.
        String fwHeader = afd.getLength() + ";";
        bos.write(fwHeader.getBytes());

        // The whole image is buffered in memory so that sendFirmware can write it in a single
        // call.
        while ((len = is.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }

        return bos.toByteArray();
    }

    /**
     * Network SSID surrounded by double quotations
     */
    private String quotedSsid() {
        return "\"" + this.ssid + "\"";
    }

    private void reconnectLoop() {
        while (this.connecting) {
            try {
                // Polls once a second; an interrupt is only logged and the loop goes on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Logger.debug("WiFiHelpers", "Odświeżanie listy sieci");
            List<WifiConfiguration> w = wifiManager.getConfiguredNetworks();
            if (w != null) {
                for (WifiConfiguration c : w) {
                    if (c.SSID != null && c.SSID.equals(this.quotedSsid())) {
                        // Re-enables every saved copy of the hub network on each pass, which
                        // nudges the system back onto it until the callback or disconnect2 clears
                        // connecting.
                        boolean s = wifiManager.enableNetwork(c.networkId, true);
                        Logger.debug("WiFiHelpers", "Sieć jest zdefiniowana ponowna próba łączenia: s = " + s);
                    }
                }
            }
        }
    }

    public void disconnect2() {
        this.connecting = false;
        Logger.debug("WiFiHelpers", "disconnect()");
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.M) {
            // Undoes the binding made in sdk29Callback, so traffic returns to the default network.
            connectivityManager.bindProcessToNetwork(null);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }

        // Unregistering the netwrok callback
        try {
            if (sdk >= Build.VERSION_CODES.Q) {
                connectivityManager.unregisterNetworkCallback(this.sdk29Callback);
            } else {
                connectivityManager.unregisterNetworkCallback(this.sdk28Callback);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        @SuppressLint("MissingPermission") NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        // Asks for any Wi-Fi network so the device can return to an ordinary connection after
        // leaving the hub.
        connectivityManager.requestNetwork(request, this.mainCallback);
        removeStaleHubNetworks();
    }

    private void sendFirmware(Socket s) {
        try {
            Logger.debug("WiFiHelpers", "Send file start.");
            OutputStream os = s.getOutputStream();
            os.write(readFirmwareBytes());
            os.flush();
            Logger.debug("WiFiHelpers", "Send file finish.");
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.debug("WiFiHelpers", "Error: " + ex.toString());
            try {
                // Closing the socket makes the blocked readLine in readHubStatus fail, so the
                // upload ends through its error path and reports the failure.
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void readHubStatus() {
        try {
            InetAddress addr = InetAddress.getByName(this.hubAddress);
            // The port comes from a system property and defaults to 80.
            Socket socket = new Socket(addr, Integer.getInteger("app.port.hubap", 80));
            socket.setReceiveBufferSize(16 * 1024);
            socket.setSendBufferSize(16 * 1024);
            socket.setTcpNoDelay(true);
            Logger.debug("WiFiHelpers", "Connected to hub.");
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // The two-minute limit (120000 ms) is checked only before each readLine, so a read
            // that is already blocked is not cut short by it.
            long deadline = System.currentTimeMillis() + 2 * 60 * 1000;
            do {
                if (System.currentTimeMillis() >= deadline) {
                    break;
                }
                String s = reader.readLine();
                if (null == s) throw new IOException("Connection closed by hub");
                Logger.debug("WiFiHelpers", "RCV Status: " + s);
                // The hub's request for the image starts the upload on its own thread, so this
                // loop can keep reading status lines from the same socket while the bytes are
                // written.
                if (s.startsWith(">APP=")) {
                    startSendFirmware(socket);
                    listener.onProgress(0);
                } else if (s.startsWith(">STATUS=7;")) {
                    // The byte count starts at character index 20 and stops before the last
                    // character; with 512 bytes received of 1024, progress is 512/1024*100 = 50.
                    long l = Long.parseLong(s.substring(20, s.length() - 1));
                    if (this.firmwareSize > 0) {
                        listener.onProgress((int) (((float) l / (float) this.firmwareSize) * 100f));
                    }
                } else if (s.startsWith(">STATUS=0;")) {
                    listener.onProgress(100);
                    break;
                } else if (s.startsWith(">STATUS=")) {
                    listener.onLine(s);
                    break;
                } else {
                    listener.onLine(s);
                }
            } while (true);
            // Reached after a terminal status or the deadline; the listener then receives onDone
            // exactly once.
            disconnect2();
            listener.onDone();
        } catch (Exception ex) {
            ex.printStackTrace();
            disconnect2();
            listener.onLine("Error: " + ex.toString());
            listener.onDone();
        }
    }

    private void fetchHubInfo() {
        try {
            Document doc = this.getXml("info.cgi");
            // Only the first hardware element is read; getAttribute gives an empty string for any
            // attribute that is missing.
            NodeList hw = doc.getDocumentElement().getElementsByTagName("hardware");

            Element hwe = (Element) hw.item(0);

            HubInfo hubInfo = new HubInfo();

            hubInfo.serialNumber = hwe.getAttribute("sn");
            hubInfo.productSerial = hwe.getAttribute("prod_sn");
            hubInfo.type = hwe.getAttribute("type");
            hubInfo.softwareVersion = hwe.getAttribute("softwareversion");
            hubInfo.hardwareVersion = hwe.getAttribute("hardwareversion");
            hubInfo.macAddress = hwe.getAttribute("mac");
            hubInfo.uniqueId = hwe.getAttribute("uid");
            hubInfo.randomHash = hwe.getAttribute("randomhash");
            String ar = hwe.getAttribute("ar");
            // The ar attribute is URL-decoded first, then Base64-decoded with the URL-safe
            // alphabet, and the bytes become text in the default charset.
            String arr = new String(Base64.decode(URLDecoder.decode(ar, "utf-8"), Base64.URL_SAFE | Base64.NO_WRAP));
            hubInfo.accessRecord = arr;
            // no hub listener is set
            throw new NullPointerException();
        } catch (Exception ex) {
            throw new NullPointerException();
        }

    }

    private void removeStaleHubNetworks() {
        // Listing saved networks needs fine location, so without it nothing is removed.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (this.wifiManager != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            List<WifiConfiguration> w = this.wifiManager.getConfiguredNetworks();
            if (w == null) {
                return;
            }
            for (WifiConfiguration c : w) {
                // Every saved configuration that matches the current SSID is removed, including
                // duplicates.
                if (c.SSID != null && c.SSID.equals(this.quotedSsid())) {
                    boolean s = this.wifiManager.removeNetwork(c.networkId);
                    Logger.debug("WiFiHelpers", "Usuwam się [" + this.quotedSsid() + "] huba wynik: " + s);
                }
            }
        }
    }

    public Document getXml(String path) {
        // Uses a 3 s connect timeout, and httpGetXml doubles it to 6 s for reads.
        return httpGetXml(this.hubAddress, "root:root", path, 3 * 1000);
    }

    private Document httpGetXml(String address, String credencials, String path, int timeout) {
        try {
            Logger.debug("WiFiHelpers", "Request: http://" + address + "/" + path);
            URL url = new URL("http://" + address + "/" + path);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout * 2);

            // Asks the hub to close the connection after each request.
            con.setRequestProperty("Connection", "close");

            // Sends the credential string as HTTP Basic auth, encoded with the URL-safe Base64
            // alphabet and no line breaks.
            con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credencials.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.connect();

            int status = con.getResponseCode();

            // Any status other than 200 becomes an exception; parse errors and I/O failures are
            // rethrown unchanged through sneakyThrow.
            if (status == HttpURLConnection.HTTP_OK) {
                DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                return documentBuilder.parse(con.getInputStream());
            } else {
                throw new Exception("Błąd: " + status);
            }
        } catch (Throwable e) {
            // sneakyThrow never returns; the throw keyword is there only so the compiler sees that
            // this path ends.
            throw sneakyThrow(e);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable, checked or not, propagates
        // exactly as it was thrown.
        throw (T) thrown;
    }

    private void startSendFirmware(Socket socket) {
        new Thread(() -> sendFirmware(socket)).start();
    }

    private void startFirmwareUpload() {
        Logger.debug("WiFiHelpers", "Send firmware");
        // Socket reads run on a new thread rather than on the network callback's thread.
        new Thread(this::readHubStatus).start();
    }

    private void onHubReady() {
        // Firmware mode is set only by startFirmwareUpdate, and the listener it stores is called
        // at once here.
        if (this.firmwareMode) {
            listener.onFirmwareBegin();
            startFirmwareUpload();
        } else {
            new Thread(this::fetchHubInfo).start();
        }
    }

    public interface StatusListener {
        void onLine(String msg);

        void onProgress(int percentage);

        void onFirmwareBegin();

        void onDone();
    }

    /**
     * The fields must be set before connectToHub2, since the network callbacks and worker threads
     * read them.
     */
    public void startFirmwareUpdate(String firmwarePath, StatusListener listener) {
        this.firmwareMode = true;
        this.ssid = "WUNDA-boot";
        this.listener = listener;
        this.firmwarePath = firmwarePath;
        this.connectToHub2();
    }
}
