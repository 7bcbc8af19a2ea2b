/*
 * Walks a setup wizard through pairing a hub: it joins the hub's own open Wi‑Fi network, reads the
 * hub's identity, writes the user's home network credentials to it, then waits until the server
 * reports the hub online and registers it. Work moves across background threads:
 * networkCallbackHub triggers readHubInfo, disconnect3 leaves the hub network and starts
 * checkOnline, which leads to requestDeviceHash and, if the server asks, waitForFirmware. Each
 * stage calls setStep to set a per-step time limit that the one-second timer counts down. The
 * connecting flag, shared by these threads, lets only one polling loop start and ends loops when
 * cleared.
 */
package elvolio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceFinder;
import com.teldevio.android.app.wizard.WizardFragment;
import com.wundasmart.app.R;

import app.util2.Logger;
import app.util2.StringUtils;
import app.util2.WifiSpecifiers;

import app.device.ApiClient;
import app.device.DeviceAddResult;

import app.version.FirmwareVersion;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ElvoLioFragment extends WizardFragment {

    private static final String TAG = "FragmentWizard_3_Hub_Setup";

    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    /**
     * Home network credentials taken from the wizard extras; readHubInfo sends them to the hub and
     * searches its scan list for hubSsid.
     */
    private String hubSsid;
    private String hubPassword;

    /**
     * Index of the step currently shown as busy; -1 until the first setStep, and 100 or 101 once
     * setup has failed.
     */
    private int currentStep = -1;
    /**
     * Seconds left before the current step times out, counted down by onTimerTick; zero or -1
     * means no countdown.
     */
    private int stepTimeout = -1;

    private Timer pollTimer;

    /**
     * Shared by the online-check and firmware-wait threads: startOnlineCheck and startVersionWait
     * only start a thread while it is false, and both loops exit once it is cleared.
     */
    private boolean connecting = false;
    /**
     * Basic-auth credentials for reaching the hub on the home network; readHubInfo replaces this
     * default with the value decoded from the hub's info.cgi reply.
     */
    private String hubAuth = "root:root";
    /**
     * Hub identity fields filled from the info.cgi hardware element in readHubInfo; hubSn also
     * gates hasHubSn and is set to null by stop2.
     */
    private String hubUid = "";
    private String hubHash = "";
    private String hubType = "";
    private String softwareVersion = "";
    private String hardwareVersion = "";
    private String hubMac = "";
    private String hubProdSn = "";
    private String hubSn = "";

    private String deviceName = "";
    /**
     * Local discovery client that checkOnline uses to find the hub by serial once it has joined
     * the home network.
     */
    private DeviceFinder hubClient = new DeviceFinder();
    /**
     * Whether the hub could see the target network, built in readHubInfo and sent with every
     * server online check.
     */
    private String apStatus = "";

    private ImageView[] stepIcons;
    private Animation rotateAnimation;

    /**
     * Minimum software version required by the server, set at the start of waitForFirmware and
     * read by isNewerVersion.
     */
    private FirmwareVersion firmwareVersion = null;


    /**
     * Callback for the request for the hub's access point, registered by both connect paths and
     * dropped in disconnect3 and unregisterCallbacks.
     */
    final ConnectivityManager.NetworkCallback networkCallbackHub = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Logger.debug(TAG, "networkCallbackHub: onAvailable");

            Logger.debug(TAG, "networkCallbackHub: Nazwa sieci: " + wifiManager.getConnectionInfo().getSSID() + " - " + wifiManager.getConnectionInfo().getSupplicantState());

            // The probe runs on its own thread so the blocking HTTP calls stay off the callback
            // thread; retry++<5 allows five attempts one second apart, and if all fail the thread
            // simply ends and the step timer later fails the wizard.
            new Thread(() -> {
                int retry = 0;
                while (retry++<5) {
                    try {
                        Logger.debug(TAG, "Próba [" + retry + "] pobrania info.cgi");
                        // Passing the Network sends the request over the hub's network even though
                        // it has no internet and may not be the default route.
                        Document infoCgi = fetchFromHub(network, "info.cgi");
                        Logger.debug(TAG, "Próba pobrania info.cgi udana więc mamy połączenie lokalne: " + StringUtils.toXmlString(infoCgi));
                        onConnectToHub(network);
                        return;
                    } catch (Exception e) {
                        Logger.warn(TAG, "Próba pobrania info.cgi nieudana brak połączenia.");
                        e.printStackTrace();

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }).start();
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Logger.debug(TAG, "Zgubienie siec: " + network.toString());
            // hasHubSn is only true after readHubInfo has read the serial, so losing the hub
            // network before that does not start the online check.
            if (hasHubSn()) {
                Logger.debug(TAG, "Connect to main network 2");
                startOnlineCheck();
            }
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            Logger.debug(TAG, "onUnavailable()");
            // The platform could not satisfy the request, so this is handled the same way as a
            // step timeout.
            onTimeout();
        }
    };

    /**
     * Requested in disconnect3 on API 29 and later so that, once a Wi‑Fi network comes back after
     * leaving the hub, the online check is started; repeated calls are ignored by
     * startOnlineCheck.
     */
    final ConnectivityManager.NetworkCallback networkCallbackMain = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Logger.debug(TAG, "networkCallbackMain: onAvailable");

            Logger.debug(TAG, "networkCallbackMain: Nazwa sieci: " + wifiManager.getConnectionInfo().getSSID() + " - " + wifiManager.getConnectionInfo().getSupplicantState());
            startOnlineCheck();
        }
    };


    public static ElvoLioFragment newInstance() {
        return new ElvoLioFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_3_hub_setup, container, false);

        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);

        stepIcons = new ImageView[]{
                root.findViewById(R.id.img_step_1),
                root.findViewById(R.id.img_step_2),
                root.findViewById(R.id.img_step_3),
                root.findViewById(R.id.img_step_4),
                root.findViewById(R.id.img_step_5),
        };

        TextView txtLedCodes = root.findViewById(R.id.txt_lormedex_led_codes);
        // The LED code help text is stored as HTML in a string resource and rendered with its
        // markup.
        txtLedCodes.setText(Html.fromHtml(getString(R.string.wizard_lormedex_led_codes)));

        connectivityManager = (ConnectivityManager) requireActivity()
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        wifiManager = ((WifiManager) requireActivity()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        if (wifiManager != null) {
            // Wi‑Fi must be on to join the hub; on Android 10 and later apps can no longer switch
            // Wi‑Fi on this way.
            wifiManager.setWifiEnabled(true);
        }

        // Values stored in the extras by the previous wizard screen under its own keys.
        hubSsid = getExtras().getString("com.teldevio.android.app.wizard.lormedex.FragmentWizard_2_Wifi_Config.ARG_HUB_SSID");
        hubPassword = getExtras().getString("com.teldevio.android.app.wizard.lormedex.FragmentWizard_2_Wifi_Config.ARG_HUB_PASS");

        deviceName = getExtras().getString("ARG_DEVICE_NAME", getString(R.string.wizard_lormedex_default_name));

        // The connection attempt starts before the timer is scheduled, so the step limit set here
        // is in force when the first tick arrives.
        connectToHub3();

        pollTimer = new Timer();
        // Each tick is posted to the UI thread so onTimerTick and the onTimeout it may call run
        // alongside view updates; the first tick comes after one second and requireActivity throws
        // once the fragment is detached.
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requireActivity().runOnUiThread(() -> onTimerTick());
            }
        }, 1000, 1000);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.debug(TAG, "onDestroy()");

        // Clearing connecting lets any running online-check or firmware-wait thread exit at its
        // next loop check; the timer and network callbacks are then released.
        connecting = false;

        if (pollTimer!=null)
            pollTimer.cancel();

        unregisterCallbacks();
    }

    /**
     * Utworzenie wątku do oczekiwania na aktualizację
     */
    private void startVersionWait(DeviceAddResult device) {
        // The step limit is set before the guard, so the firmware wait gets 120 seconds even if a
        // loop is already running.
        setStep(4, 120, "");
        DeviceApi api = MyApp.appServices.createPresenter(device.devId);

        if (connecting)
            return;

        // checkOnline clears connecting before startRegistration, so normally this claims the flag
        // for waitForFirmware.
        connecting = true;
        new Thread(() -> waitForFirmware(device,api)).start();
    }


    //###########################################################################
    //###################   FLOW: Connection with hub   #########################
    //###########################################################################


    /**
     * Połączanie z siecią Hub Switch
     */
    private void connectToHub3() {
        int androidVersion = android.os.Build.VERSION.SDK_INT;

        Logger.debug(TAG, "connectToHub(). SDK: " + androidVersion);

        // API 29 and later use a network specifier, which waits for the user to accept a system
        // prompt, so that step gets 600 seconds instead of 60.
        if (androidVersion >= 29) {
            setStep(0, 600, "");
            connectToHubSpecifier();
        } else {
            setStep(0, 60, "");
            connectToHubLegacy();
        }
    }

    private void connectToHubLegacy() {
        Logger.debug(TAG, "connectToHub(): Android 5: (wifiManager != null)" + (wifiManager != null));
        if (wifiManager != null) {
            // TRUSTED and INTERNET are removed so the hub's open access point, which offers no
            // internet, can satisfy the request.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();

            // The callback is registered before joining so onAvailable fires once the join
            // completes.
            connectivityManager.requestNetwork(request, networkCallbackHub);

            // Earlier saved hub entries are removed first so addNetwork adds one fresh open
            // configuration.
            removeHubNetworks();

            WifiConfiguration wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects the SSID wrapped in double quotes; KeyMgmt.NONE marks the
            // network as open.
            wifiConfig.SSID = "\"HUB_Switch\"";
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            // addNetwork returns -1 on failure, in which case enableNetwork fails and s is logged
            // as false; disconnect then enableNetwork with attemptConnect true makes the device
            // switch over to the hub.
            int netId = wifiManager.addNetwork(wifiConfig);
            wifiManager.disconnect();
            boolean s = wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();
            Logger.debug(TAG, "Enable network: "+s);
        }
    }

    private void connectToHubSpecifier() {
        Logger.debug(TAG, "connectToHub(): Android 10");

        //----------------------------------//
        // Android 10 -> use connect request
        //----------------------------------//

        final WifiNetworkSpecifier wifiNetworkSpecifier = WifiSpecifiers.createBuilder()
                .setSsid("HUB_Switch")
                .build();

        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType (NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(wifiNetworkSpecifier)
                .build();

        connectivityManager.requestNetwork(request, networkCallbackHub);
    }

    /**
     * Leaves the hub network: it unbinds the process, drops the hub request, asks to hear about
     * any Wi‑Fi on API 29 and later, removes saved hub entries on older versions, and starts the
     * online check.
     */
    private void disconnect3() {
        Logger.debug(TAG, "disconnect()");

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            connectivityManager.bindProcessToNetwork(null);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }

        try {
            // Unregistering a callback that is not registered throws, which is expected here when
            // disconnect3 runs a second time through stop2.
            connectivityManager.unregisterNetworkCallback(networkCallbackHub);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (android.os.Build.VERSION.SDK_INT >= 29) {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            connectivityManager.requestNetwork(request, networkCallbackMain);
        }

        removeHubNetworks();

        startOnlineCheck();
    }

    /**
     * Needs a context and fine location permission; it does nothing on API 29 and later, where the
     * specifier path saves no configuration.
     */
    private void removeHubNetworks() {
        if (getActivity() != null) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (wifiManager == null)
                    return;

                if (Build.VERSION.SDK_INT >= 29)
                    return;

                List<WifiConfiguration> netList = wifiManager.getConfiguredNetworks();
                if (netList == null)
                    return;

                for (WifiConfiguration cfg : netList) {
                    // Configured SSIDs carry their surrounding quotes, so the comparison includes
                    // them.
                    if (cfg.SSID != null && cfg.SSID.equals("\"HUB_Switch\"")) {
                        Logger.debug(TAG, "Usuwam sieć [\"HUB_Switch\"] huba wynik: " + wifiManager.removeNetwork(cfg.networkId));
                    }
                }
            }
        }
    }


    //###########################################################################
    //###################      FLOW: Reads HUB info     #########################
    //###########################################################################

    /**
     * Gdy mogliśmy połączyć się z networkCallbackHub
     */
    private void onConnectToHub(Network network) {
        Logger.debug(TAG, "onConnectToHub()");
        // Reading the hub gets 30 seconds; if readHubInfo fails before hubSn is set, disconnect3
        // cannot start the online check and this limit fails the wizard.
        setStep(1, 30, "");
        new Thread(() -> readHubInfo(network)).start();
    }

    /**
     * Runs in order: scan list from wifi.cgi, identity from info.cgi, an optional clock sync, then
     * wifi.cgi with ssid and psk to save the home network on the hub. Any exception, including a
     * missing element or a bad number, skips the remaining steps and goes straight to disconnect3.
     */
    private void readHubInfo(Network network) {
        try {
            Document response = fetchFromHub(network, "wifi.cgi");
            Element root = response.getDocumentElement();
            String ssid = root.getAttribute("ssid");

            NodeList tags = root.getElementsByTagName("item");
            List<ScannedNetwork> nets = new ArrayList<>();
            // Zero means the target was not seen, so an entry reporting an RSSI of exactly 0 would
            // also count as absent; if the SSID appears twice, the last entry wins.
            int foundRssi = 0;

            for (int i = 0; i < tags.getLength(); i++) {
                Element tag = (Element) tags.item(i);
                nets.add(new ScannedNetwork(
                        StringUtils.unescape(tag.getAttribute("ssid")),
                        Integer.parseInt(tag.getAttribute("rssi"))
                ));
                if (StringUtils.unescape(tag.getAttribute("ssid")).equals(hubSsid)) {
                    foundRssi = Integer.parseInt(tag.getAttribute("rssi"));
                }
            }
            // The scan list is kept in the wizard extras for other screens; the cast holds because
            // nets is an ArrayList.
            getExtras().putParcelableArrayList("DATA_PARAM_NETWORK_LIST", (ArrayList<? extends Parcelable>) nets);

            Logger.debug(TAG, "Lista widocznych sieci: " + StringUtils.toXmlString(response));

            if (MyApp.getApiClient()!=null) {
                MyApp.getApiClient().sendLogAsync(0, "PAIR_HUB_SWITCH", "SSID:[" + hubSsid + "], List: " + StringUtils.toXmlString(response));
            }

            // Example: the hub lists 7 networks without the target, giving "ap_not_available_7";
            // with the target at -62 it gives "ap_available_rssi_-62".
            if (foundRssi == 0) {
                Logger.debug(TAG, "Hub nie widzi sieci, którą chcemy ustawić");
                apStatus = "ap_not_available_" + tags.getLength();
            } else {
                apStatus = "ap_available_rssi_" + foundRssi;
                Logger.debug(TAG, "RSSI sieci, którą próbujemy ustawić jest: " + foundRssi + " dBm");
            }

            response = fetchFromHub(network, "info.cgi");
            root = response.getDocumentElement();

            // item(0) returns null when there is no hardware element, and the NullPointerException
            // that follows ends up in the outer catch.
            Element hardware = (Element) root.getElementsByTagName("hardware").item(0);
            hubSn = hardware.getAttribute("sn");
            hubProdSn = hardware.getAttribute("prod_sn");
            hubType = hardware.getAttribute("type");
            softwareVersion = hardware.getAttribute("softwareversion");
            hardwareVersion = hardware.getAttribute("hardwareversion");
            hubMac = hardware.getAttribute("mac");
            hubUid = hardware.getAttribute("uid");

            hubHash = hardware.getAttribute("randomhash");

            // The "ar" attribute is URL-decoded, then decoded with the URL-safe Base64 alphabet,
            // and the bytes are turned into a string with the platform charset.
            hubAuth = new String(Base64.decode(
                    URLDecoder.decode(hardware.getAttribute("ar"), "utf-8"),
                    Base64.URL_SAFE | Base64.NO_WRAP));
            // Both clocks are in Unix seconds; e.g. phone 1000 and hub 1400 give delta -400, and
            // |-400| > 300 pushes the phone's time to the hub.
            long myCurrentTime = Calendar.getInstance().getTimeInMillis() / 1000L;
            long hubCurrentTime = Long.parseLong(hardware.getAttribute("unixtime"));
            long delta = myCurrentTime - hubCurrentTime;
            if (Math.abs(delta) > 300) {
                response = fetchFromHub(network, "setregister.cgi?device=0&datetime=" + myCurrentTime);
                Logger.debug(TAG, "Synchronizacja czasu, Różnica: " + Math.abs(delta) + ", Odpowiedź: " + StringUtils.toXmlString(response));
            }

            Logger.debug(TAG, "Device sn: " + hubSn);
            Logger.debug(TAG, "Device Prod SN: " + hubProdSn);
            Logger.debug(TAG, "Device auth: ***");
            Logger.debug(TAG, "Device uid: " + hubUid);
            Logger.debug(TAG, "Device hash: " + hubHash);

            // Both values are URL-encoded for the query string; success is only logged, and the
            // flow continues either way.
            response = fetchFromHub(network, "wifi.cgi?ssid=" + StringUtils.urlEncode(hubSsid) + "&psk=" + StringUtils.urlEncode(hubPassword));
            boolean success = response.getDocumentElement().getAttribute("status").equals("ok");

            Logger.debug(TAG, "Zapis parametrów sieci. SSID: " + hubSsid + ", Pass: *** Sukces: " + success);

            // The pause gives the hub time to apply the settings before the phone leaves its
            // network.
            Thread.sleep(1000);

            // The hub gets 180 seconds to join the home network and show up online.
            setStep(2, 180, "");

            disconnect3();
        } catch (Exception e) {
            e.printStackTrace();
            disconnect3();
        }
    }


    /**
     * Uruchomienie wątku sprawdzania stanu online
     */
    private void startOnlineCheck() {
        // Needs a serial read from the hub and no loop already running; setting connecting here
        // also blocks a second start from the network callbacks.
        if (hasHubSn() && !connecting) {
            connecting = true;
            new Thread(() -> checkOnline()).start();
        }
    }

    /**
     * Each pass runs local discovery for the hub and then asks the server whether it is online. If
     * the server says online and a hash is known, registration starts; if not, it may send one
     * local firmware update (when the firmware is outdated) or, failing that, one local reset,
     * then loops again.
     */
    private void checkOnline() {
        int attempt = 0;
        boolean doUpdateIfOnlineFails = true;
        boolean doResetIfOnlineFails = true;

        FirmwareVersion hwVersion = new FirmwareVersion(hardwareVersion);
        FirmwareVersion sdVersion = new FirmwareVersion(softwareVersion);
        // A local update is only offered when the app reports the hub's firmware as outdated for
        // its hardware version.
        if (!MyApp.appServices.isVersionOutdated(hwVersion, sdVersion)) {
            Logger.debug(TAG, "Lokalna aktualizacja nie jest wymagana. " + softwareVersion);
            doUpdateIfOnlineFails = false;
        }
        DeviceFinder.DeviceInfo td = null;

        while (connecting) {
            attempt ++;
            try {

                hubClient.clearDevices();
                hubClient.search(1, 3000);

                td = hubClient.findBySerial(hubSn);

                if (td != null) {
                    // When discovery throws before findBySerial runs, td keeps its value from the
                    // previous pass; a null result clears it.
                    hubHash = td.fetchRandomHashSafe(getActivity(), hubAuth);
                    Logger.debug(TAG, "Urządzenie dostępne lokalnie, Pobrano hash: "+hubHash);
                }
            } catch (Exception e) {
                try {
                    Thread.sleep(3000);
                    Logger.warn(TAG, "Błąd wyszukiwania lokalnego: " + e.getMessage());
                } catch (Exception ex) {
                    Logger.warn(TAG, "Błąd podczas sprawdzania stanu online: " + ex.getMessage());
                    continue;
                }
            }
            try {
                // The status string sent to the server joins apStatus with both flags, e.g.
                // "ap_available_rssi_-62-LU1-LR0" when an update is still allowed but the reset is
                // not.
                boolean isOnline = MyApp.getApiClient() != null && MyApp.getApiClient().checkOnline(hubSn, hubUid, apStatus + "-LU" + (doUpdateIfOnlineFails ? "1" : "0") + "-LR" + (doResetIfOnlineFails ? "1" : "0"));
                Logger.debug(TAG, "Sprawdzamy czy urządzenie jest widoczne na serwerze: " + isOnline + " lokalnie: " + (td != null) + ", count: " + attempt + ", hash: >" + hubHash + "<");

                if (isOnline) {
                    if (td != null) {
                        hubHash = td.fetchRandomHashSafe(getActivity(), hubAuth);
                        Logger.debug(TAG, "Urządzenie dostępne lokalnie, Wersja: " + softwareVersion + ", Hash: " + hubHash);
                    }

                    // Without a hash the server registration cannot proceed, so the loop retries
                    // at once; the discovery search sets the pace.
                    if (hubHash.isEmpty()) {
                        Logger.debug(TAG, "Brak hasha urządzenia!");
                        continue;
                    }

                    // connecting is cleared before registration so startVersionWait can claim it
                    // again later.
                    connecting = false;
                    startRegistration();
                    break;
                }

                // The update is tried at most once and also uses up the reset, so update and reset
                // never both happen; hubHash is cleared so a fresh one is fetched after the hub
                // restarts.
                if (doUpdateIfOnlineFails && td != null) {
                    try {
                        Document response = fetchFromHost(null, td.ip, hubAuth, "setregister.cgi?cmd_update=1", 3000);
                        Logger.debug(TAG, "Aktualizujemy urządzenie lokalnie. Aktualna wersja: " + td.softwareVersion + ", odpowiedź: " + StringUtils.toXmlString(response));
                        doUpdateIfOnlineFails = false;
                        hubHash = "";
                        Thread.sleep(8000);
                    } catch (Exception e) {
                        doUpdateIfOnlineFails = false;
                        Logger.error(TAG, "Błąd podczas lokalnej aktualizacji: " + e.getMessage(), e);
                    }
                    doResetIfOnlineFails = false;
                } else if (doResetIfOnlineFails) {
                    // A reset needs more than eight passes with the hub still visible locally, so
                    // at the earliest it is sent on the ninth pass.
                    if (attempt > 8 && td != null) {
                        try {
                            Document response = fetchFromHost(null, td.ip, hubAuth, "setregister.cgi?cmd_reset=1", 3000);
                            Logger.debug(TAG, "Urządzenie offline mimo " + attempt + " prób, ale dostępne lokalnie. Zrobimy reset. Odpowiedź: " + StringUtils.toXmlString(response));
                            doResetIfOnlineFails = false;
                            hubHash = "";
                            Thread.sleep(4000);
                        } catch (Exception e) {
                            Logger.error(TAG, "Błąd podczas lokalnego resetu: " + e.getMessage(), e);
                            doResetIfOnlineFails = false;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.warn(TAG, "Błąd podczas sprawdzania stanu online: " + e.getMessage());
            }
        }

        Logger.debug(TAG, "Wątek sprawdzania online zakończył się");
    }


    private void startRegistration() {
        // The server registration gets 30 seconds.
        setStep(3, 30, "");
        new Thread(() -> requestDeviceHash()).start();
    }

    /**
     * Rejestracja urządzenia na serwerze
     */
    private void requestDeviceHash() {
        try {
            DeviceAddResult addRes = MyApp.getApiClient().addDeviceByMode(ApiClient.PairMode.Hash, hubSn, hubHash, deviceName, true);
            if (addRes.updateRequired) {
                startVersionWait(addRes);
            } else {
                finishSetup(addRes.devId);
            }
        } catch (ApiException e) {
            e.printStackTrace();
            setStep(100, -1, e.localize(getActivity()));
        } catch (Exception e) {
            setStep(100, -1, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The new device id is stored in the extras under the previous screen's key before moving on.
     */
    private void finishSetup(int devId) {
        getExtras().putInt("com.teldevio.android.app.wizard.lormedex.FragmentWizard_2_Wifi_Config.ARG_HUB_ID", devId);
        goNext();
    }

    /**
     * Reached from a timer tick on the UI thread or from onUnavailable on a callback thread; it
     * leaves the hub network, marks the step failed and opens the failure screen with the error
     * flag set.
     */
    private void onTimeout() {
        stop2();
        setStep(101, -1, "Time out. Try again !");
        getExtras().putBoolean("com.teldevio.android.app.wizard.lormedex.FragmentWizard_2_Wifi_Config.ARG_SHOW_ERROR", true);
        goToScreen("FW_LormeDex_Failed");
    }


    //###########################################################################
    //###################             UTILS             #########################
    //###########################################################################

    private void stop2() {
        Logger.debug(TAG, "stop()");
        disconnect3();
        connecting = false;
        // With hubSn null, hasHubSn is false, so later network callbacks no longer start the
        // online check.
        hubSn = null;
    }

    /**
     * A scanned SSID and its signal level, made Parcelable so the list can be stored in the wizard
     * extras.
     */
    public static class ScannedNetwork implements Parcelable {
        public String ssid;
        public int rssi;

        public ScannedNetwork(String ssid, int rssi) {
            this.ssid = ssid;
            this.rssi = rssi;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Fields must be read back in the same order they are written: the string first, then
            // the int.
            parcel.writeString(ssid);
            parcel.writeInt(rssi);
        }

        protected ScannedNetwork(Parcel in) {
            this.ssid = in.readString();
            this.rssi = in.readInt();
        }

        /**
         * Parcelable needs this CREATOR to rebuild instances and arrays from a Parcel.
         */
        public static final Creator<ScannedNetwork> CREATOR = new Creator<ScannedNetwork>() {
            @Override
            public ScannedNetwork createFromParcel(Parcel in) {
                return new ScannedNetwork(in);
            }

            @Override
            public ScannedNetwork[] newArray(int size) {
                return new ScannedNetwork[size];
            }
        };
    }


    /**
     * The hub's address on its own access point can be changed with the app.addr.hubap and
     * app.port.hubap system properties; the default credentials and a three-second timeout are
     * used.
     */
    private Document fetchFromHub(Network network, String path) throws Exception {
        return fetchFromHost(network, System.getProperty("app.addr.hubap", "192.168.1.1") + ":" + Integer.getInteger("app.port.hubap", 80), "root:root", path, 3000);
    }

    /**
     * With a null network the request uses the default route, which is how checkOnline reaches
     * td.ip on the home network. The read timeout is twice the connect timeout (3000 gives 6000
     * ms), any status other than 200 throws, and the body is parsed as XML.
     */
    private Document fetchFromHost(Network network, String host, String auth, String path, int timeoutMilliseconds) throws Exception {
        Logger.debug(TAG, "Request[***]: http://" + host + "/" + path);
        URL url = new URL("http://" + host + "/" + path);
        HttpURLConnection conn;
        if (network == null) {
            conn = (HttpURLConnection) url.openConnection();
        } else {
            conn = (HttpURLConnection) network.openConnection(url);
        }
        conn.setConnectTimeout(timeoutMilliseconds);
        conn.setReadTimeout(timeoutMilliseconds*2);
        conn.setRequestProperty("Connection", "close");
        // The header value is auth encoded with the URL-safe Base64 alphabet and no line breaks.
        conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        conn.setRequestMethod("GET");
        conn.setDoInput(true);

        conn.connect();

        if (conn.getResponseCode() != 200) {
            throw new Exception("Błąd: " + conn.getResponseCode());
        }

        InputStream is = conn.getInputStream();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document root = dbf.newDocumentBuilder().parse(is);
        conn.disconnect();

        return root;
    }

    /**
     * True only for a serial longer than 10 characters, so both the initial empty string and the
     * null set by stop2 return false.
     */
    public boolean hasHubSn() {
        return hubSn != null && hubSn.length() > 10;
    }



    /**
     * stepMaxTime counts timer ticks of one second, and -1 turns the countdown off; the icons are
     * updated through runOnUiThread so background threads can call this.
     */
    public void setStep(int stepNum, int stepMaxTime, String stepInfo) {
        stepTimeout = stepMaxTime;
        Logger.debug(TAG, "setStep(" + stepNum + "," + stepInfo + "), currentstep: " + currentStep);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> updateStepIcons(stepNum));
        }
        currentStep = stepNum;
    }

    /**
     * For steps up to 99, earlier icons show a check, the current one spins and later ones show an
     * arrow; e.g. step 4 checks icons 0 to 3 and spins icon 4. Values above 99 mark the icon at
     * currentStep as cancelled.
     */
    private void updateStepIcons(int stepNum) {
        if (stepNum <= 99) {
            for (int i = 0; i < stepIcons.length; i++) {
                if (i < stepNum) {
                    stepIcons[i].setImageResource(R.drawable.ic_check_circle);
                    stepIcons[i].clearAnimation();
                } else if (i == stepNum) {
                    stepIcons[i].setImageResource(R.drawable.ring_busy);
                    stepIcons[i].setAnimation(rotateAnimation);
                } else {
                    stepIcons[i].setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
                    stepIcons[i].clearAnimation();
                }
            }
        } else if (currentStep >= 0 && currentStep < stepIcons.length) {
            stepIcons[currentStep].setImageResource(R.drawable.ic_cancel);
            stepIcons[currentStep].clearAnimation();
        }
    }

    /**
     * Example: after setStep(2, 180), the 180th tick brings stepTimeout to 0 and calls onTimeout.
     * Below API 29, during step 0, each tick also enables the saved hub network again to retry the
     * join.
     */
    private void onTimerTick() {
        try {
            if (stepTimeout>0) {
                stepTimeout --;
                if (stepTimeout <= 0) {
                    onTimeout();
                } else {
                    if (getActivity()!=null) {
                        if (Build.VERSION.SDK_INT < 29) {
                            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                if (currentStep == 0 && wifiManager != null) {
                                    List<WifiConfiguration> netList = wifiManager.getConfiguredNetworks();
                                    // This return only ends the current tick; the countdown goes
                                    // on with the next one.
                                    if (netList == null)
                                        return;
                                    for (WifiConfiguration cfg : netList) {
                                        if (cfg.SSID != null && cfg.SSID.equals("\"HUB_Switch\"")) {
                                            Logger.debug(TAG, "Sieć jest zdefiniowana ponowna próba łączenia: s = " + wifiManager.enableNetwork(cfg.networkId,true));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Timer exception", e);
        }
    }

    /**
     * Each step is wrapped separately because unregistering a callback that was never registered,
     * or was already removed, throws.
     */
    private void unregisterCallbacks() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                connectivityManager.bindProcessToNetwork(null);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            connectivityManager.unregisterNetworkCallback(  networkCallbackHub);
        } catch (Exception e) {
            // Nothing
        }

        try {
            connectivityManager.unregisterNetworkCallback(networkCallbackMain);
        } catch (Exception e) {
            // Nothing
        }
    }

    /**
     * Polls info.cgi through the device API every four seconds until the hub's software version is
     * no longer behind the server's minimum. Errors are logged and the loop goes on, so it ends
     * only on success, when stop2 clears connecting on timeout, or when onDestroy clears it. The
     * parameter hides the hubClient field.
     */
    private void waitForFirmware(DeviceAddResult device, DeviceApi hubClient) {
        firmwareVersion = new FirmwareVersion(device.minSoftVersion);
        while (connecting) {
            try {
                if (isNewerVersion(softwareVersion)) {
                    Logger.debug(TAG, "Wersja: " + softwareVersion + " a oczekiwanie na: " + firmwareVersion.toString());
                    Thread.sleep(4000);
                    Document response = hubClient.fetchXml("info.cgi");
                    Element root = response.getDocumentElement();
                    Element hardware = (Element) root.getElementsByTagName("hardware").item(0);
                    softwareVersion = hardware.getAttribute("softwareversion");
                } else {
                    finishSetup(device.devId);
                    connecting = false;
                    return;
                }
            } catch (Exception e) {
                Logger.error(TAG, "Błąd podczas sprawdzania wersji", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when the required version compares greater than the given one, which
     * waitForFirmware takes as a sign the hub still needs to update.
     */
    private boolean isNewerVersion(String targetVersion) {
        Logger.debug(TAG, "Porównanie wersji: " + firmwareVersion.compareTo(new FirmwareVersion(targetVersion)));
        if (firmwareVersion != null && firmwareVersion.compareTo(new FirmwareVersion(targetVersion)) > 0)
            return true;
        else
            return false;
    }


}
