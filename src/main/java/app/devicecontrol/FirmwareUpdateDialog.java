/*
 * Non-cancelable dialog that shows a device's bootloader and firmware versions next to the
 * versions offered by a remote update server, and lets the user ask the device to download or
 * install either image. The hardware and version set by newInstance as arguments feed every
 * request. The dialog binds to DeviceService in onStart and unbinds in onStop; once the service
 * connects, refreshVersionInfo runs, and every device request then goes through the bound
 * service's connection on a new background thread. Version lookups fall back to "N/A", while
 * download and update requests only print their failures.
 */
package app.devicecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.util2.Logger;

import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceService;
import com.wundasmart.app.R;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FirmwareUpdateDialog extends DialogFragment {
    /**
     * Filled by the service connection; null before binding completes and after a disconnect.
     */
    private DeviceService deviceService = null;
    private TextView bootloaderInfoView;
    private TextView firmwareInfoView;
    private Button updateFirmwareButton;
    private Button updateBootloaderButton;
    private Button downloadBootloaderButton;
    private Button downloadFirmwareButton;


    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to DeviceService; take the service instance from the binder
            DeviceService.LocalBinder binder = (DeviceService.LocalBinder) service;
            deviceService = binder.getService();

            // Versions are first loaded here rather than in onCreateDialog, because the device
            // queries need deviceService.
            refreshVersionInfo();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            deviceService = null;
        }
    };

    public FirmwareUpdateDialog() {
    }

    /**
     * The request runs on a new thread because fetchXml does network I/O, which Android does not
     * allow on the main thread.
     */
    private void startDownload(String appName, String hardware, String type) {
        new Thread(() -> requestFirmwareDownload(appName, hardware, type)).start();
    }

    private void requestFirmwareDownload(String appName, String hardware, String type) {
        try {
            deviceService.getConnection().fetchXml("updatefirmware.cgi?" + "app_name=" + appName + "&hardwarever=" + hardware + "&softwarever=" + "0.0.0.0" + "&download" + (type != null ? "&type=" + type : ""));
        } catch (ApiException ex) {
            ex.printStackTrace();
        }
    }

    private void onDownloadFirmwareClick(View v) {
        startDownload(getArguments().getString("ARG_Hardware"), getArguments().getString("ARG_version"), null);
    }

    private void onDownloadBootloaderClick(View v) {
        startDownload(getArguments().getString("ARG_Hardware"), getArguments().getString("ARG_version"), "boot");
    }

    private void onUpdateFirmwareClick(View v) {
        // The dialog is dismissed first, then the update is sent with appid -1, now set and band
        // 1.
        dismiss();
        updateFirmwareInBackground(getArguments().getString("ARG_Hardware"), getArguments().getString("ARG_version"), -1, null, true, 1);
    }

    private void onUpdateBootloaderClick(View v) {
        dismiss();
        updateFirmwareInBackground(getArguments().getString("ARG_Hardware"), getArguments().getString("ARG_version"), -1, "boot", true, 1);
    }

    private void onRefreshClick(View v) {
        refreshVersionInfo();
    }

    private void sendUpdateRequest(String appName, String hardware, int appid, boolean usenow, String type, int band) {
        try {
            String uri = "updatefirmware.cgi?" +
                    "app_name=" + appName +
                    "&hardwarever=" + hardware +
                    "&softwarever=" + "1.0.0.0" +
                    "&update" + (appid > 0 ? "=" + appid : "=0") + (usenow ? "&now" : "") +
                    (type != null ? "&type=" + type : "") +
                    "&band=" + band;
            deviceService.getConnection().fetchXml(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores hardware and version as arguments with a title of the form "H / V", makes the dialog
     * non-cancelable and records parent with rid as the target request code.
     */
    public static FirmwareUpdateDialog newInstance(Fragment parent, int rid, String title, String hardware, String version) {
        FirmwareUpdateDialog f = new FirmwareUpdateDialog();

        Bundle args = new Bundle();
        args.putString("Title", hardware + " / " + version);
        args.putString("ARG_Hardware", hardware);
        args.putString("ARG_version", version);
        f.setArguments(args);
        f.setCancelable(false);
        f.setTargetFragment(parent, rid);
        return f;
    }

    private void refreshVersionInfo() {
        // Placeholders stay visible until the worker thread posts the results.
        bootloaderInfoView.setText("Refreshing...");
        firmwareInfoView.setText("Refreshing...");

        new Thread(new Runnable() {
            public void run() {
                try {
                    // The four lookups run one after another on this thread. queryRemoteVersion
                    // turns any exception into "N/A" and queryDeviceVersion does so only for
                    // ApiException; any other exception reaches the outer catch, and the views
                    // keep showing the placeholder.
                    final String fwVer = queryDeviceVersion("firmware.xml");
                    final String bootVer = queryDeviceVersion("boot.xml");
                    final String fwVerRemote = queryRemoteVersion("");
                    final String bootVerRemote = queryRemoteVersion("&type=boot");
                    // If the dialog was detached in the meantime, getActivity returns null and the
                    // resulting exception is caught below, leaving the views unchanged.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // Each line reads "device / remote", e.g. "1.2 / 1.3".
                            bootloaderInfoView.setText(bootVer + " / " + bootVerRemote);
                            firmwareInfoView.setText(fwVer + " / " + fwVerRemote);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * s is appended to the query string: empty for firmware, "&type=boot" for the bootloader. The
     * base URL can be overridden by a system property. The result is the version attribute of the
     * first update element, and any failure, including a missing element, yields "N/A".
     */
    private String queryRemoteVersion(String s) {
        String version = "N/A";
        try {
            Logger.debug("SSS", "https://update.firmware-vendor.example/get.php?device_type=" + getArguments().get("ARG_Hardware") + "&hardwarever=" + getArguments().get("ARG_version") + "&info" + s);
            HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("app.url.firmware", "https://update.firmware-vendor.example/") + "get.php?device_type=" + getArguments().get("ARG_Hardware") + "&hardwarever=" + getArguments().get("ARG_version") + "&info" + s)
                    .openConnection();
            conn.setRequestProperty("User-Agent", "");
            // The request is a POST with an empty User-Agent, and every parameter travels in the
            // URL rather than in a body.
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.connect();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Leave entity references in the downloaded XML unexpanded
            factory.setExpandEntityReferences(false);
            DocumentBuilder db = factory.newDocumentBuilder();
            Document doc = db.parse(conn.getInputStream());
            Element attr = (Element) doc.getElementsByTagName("update").item(0);
            version = attr.getAttribute("version");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Reads the version attribute of the first file element in
     * firmware/<hardware>/<version>/<fileName> on the device, e.g. firmware/H/V/boot.xml; only
     * ApiException falls back to "N/A".
     */
    private String queryDeviceVersion(String fileName) {
        String version = "N/A";
        try {
            String uri = "firmware/" + getArguments().get("ARG_Hardware") + "/" + getArguments().get("ARG_version") + "/" + fileName;
            Document document = deviceService.getConnection().fetchXml(uri);
            Element version0 = (Element) document.getElementsByTagName("file").item(0);
            version = version0.getAttribute("version");
        } catch (ApiException e) {
            e.printStackTrace();
        }
        return version;
    }


    private void updateFirmwareInBackground(String appName, String hardware, int appid, String type, boolean usenow, int band) {
        new Thread(() -> sendUpdateRequest(appName, hardware, appid, usenow, type, band)).start();
    }

    public void onStop() {
        // Unbinding pairs with the bind in onStart. Android does not call onServiceDisconnected on
        // unbind, so deviceService keeps its last value.
        getActivity().unbindService(serviceConnection);
        super.onStop();
    }

    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), DeviceService.class);
        // BIND_AUTO_CREATE starts the service if needed, and the connection callback then sets
        // deviceService and refreshes the versions on every start.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("Title"));


        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        builder.setTitle(getArguments().getString("Title"));
        final View view = inflater.inflate(R.layout.dialog_rf_update, null, false);
        // The views and buttons are kept in fields so the worker threads and click handlers can
        // reach them after the dialog is built.
        bootloaderInfoView = (TextView) view.findViewById(R.id.txt_bootloader_info);
        firmwareInfoView = (TextView) view.findViewById(R.id.txt_firmware_info);

        downloadBootloaderButton = (Button) view.findViewById(R.id.btn_download_bootloader);
        updateBootloaderButton = (Button) view.findViewById(R.id.btn_update_bootloader);
        downloadFirmwareButton = (Button) view.findViewById(R.id.btn_download_firmware);
        updateFirmwareButton = (Button) view.findViewById(R.id.btn_update_firmware);


        downloadFirmwareButton.setOnClickListener(v -> onDownloadFirmwareClick(v));
        downloadBootloaderButton.setOnClickListener(v -> onDownloadBootloaderClick(v));
        updateFirmwareButton.setOnClickListener(v -> onUpdateFirmwareClick(v));
        updateBootloaderButton.setOnClickListener(v -> onUpdateBootloaderClick(v));
        view.findViewById(R.id.btn_refresh).setOnClickListener(v -> onRefreshClick(v));
        // The empty handler is enough because AlertDialog dismisses itself on a button click.
        // Since the dialog is non-cancelable, this and the two update buttons are its only ways to
        // close.
        builder.setPositiveButton("Close", (dialog, whichButton) -> {
        });

        builder.setView(view);
        return builder.create();
    }
}
