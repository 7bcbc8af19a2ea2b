/*
 * Shows when the selected hub's last cloud backup was made, before a restore continues.
 * onCreateView reads the hub id from the wizard extras and starts with Next disabled. Each
 * onResume downloads the hub's sync file on a new thread, parses the backup time from it and posts
 * a message back to the UI thread. Next is enabled only when a backup time was read, and any error
 * shows a message and leaves Next disabled. Cancel and Next hand control back to the wizard.
 */
package elvolio;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.WundaDevice;
import com.teldevio.android.app.wizard.WizardFragment;
import com.wundasmart.app.R;

import app.util2.StringUtils;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class CloudRestoreFragment extends WizardFragment {

    private int hubId;
    private TextView backupInfoView;
    private Button nextButton;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");

    public static CloudRestoreFragment newInstance() {
        return new CloudRestoreFragment();
    }

    /**
     * Called from the worker thread, so the view update is posted to the UI thread; it is dropped
     * if the fragment is no longer attached.
     */
    private void showBackupInfo(final boolean running, final String info) {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> updateInfoView(info, running));
    }

    private void loadBackupInfo() {
        new Thread(this::fetchBackupInfo).start();
    }

    private void fetchBackupInfo() {
        try {
            if (getActivity() != null) {
                WundaDevice dev = (WundaDevice) MyApp.appServices.createPresenter(hubId);
                InputStream in = dev.downloadData("syncvalues.dat");
                byte[] data = StringUtils.readBytes(in);
                String backupPlaceholder = new String(data);

                // the second ";"-separated field holds the time of the last backup in seconds
                StringTokenizer strTok = new StringTokenizer(backupPlaceholder, ";");
                strTok.nextToken();
                // Only the second field is used. A missing field throws NoSuchElementException and
                // a non-numeric one throws NumberFormatException, and both reach the generic catch
                // below.
                long lastBackupSec = Long.parseLong(strTok.nextToken());

                final Date lastBackupDate = new Date(0);
                // Seconds are scaled to milliseconds, so a stored 90 becomes 90000 ms after the
                // epoch before it is formatted.
                lastBackupDate.setTime(lastBackupSec * 1000);
                showBackupInfo(true, getString(R.string.cloud_backup_last_backup_info, dateFormat.format(lastBackupDate)));
            }

        } catch (ApiException e) {
            // One specific error code gets the missing-backup text, and other API errors show
            // their localized message; in both cases Next stays disabled.
            if (e.errorCode == 0x8402)
                showBackupInfo(false, getString(R.string.cloud_backup_last_backup_missing));
            else
                showBackupInfo(false, e.localize(getActivity()));

        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to toString when the exception has no message, so the view never receives
            // null.
            showBackupInfo(false, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void onCancelClicked(View v) {
        cancel();
    }

    private void onNextClicked(View v) {
        goNext();
    }

    private void updateInfoView(String info, boolean enableNext) {
        backupInfoView.setText(Html.fromHtml(info));
        nextButton.setEnabled(enableNext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_wizard_lormedex_restore_start, container, false);

        // fetchBackupInfo uses this id to create the device presenter; getInt yields 0 if the key
        // is absent.
        hubId = getExtras().getInt("ARG_CURRENT_HUB_ID");

        TextView txt = layout.findViewById(R.id.txt);
        txt.setText(Html.fromHtml(getString(R.string.wizard_lormedex_replace_info)));

        backupInfoView = layout.findViewById(R.id.txt_backupinfo);

        layout.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClicked);
        nextButton = layout.findViewById(R.id.btn_next);
        // Stays disabled until a backup time has been read and shown.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this::onNextClicked);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back to this screen refreshes the backup time.
        loadBackupInfo();
    }
}
