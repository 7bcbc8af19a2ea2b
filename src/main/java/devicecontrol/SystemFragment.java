package devicecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceInfo;
import com.teldevio.android.app.api.Register;
import com.wundasmart.app.R;

/**
 * Service page with the system's own data: what the connection knows of the hub and the values of
 * its system device (vid 0). Read-only; it redraws on every connect and update broadcast.
 */
public class SystemFragment extends Fragment {
    private TextView infoText;

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshInfo();
        }
    };

    private String formatLine(String title, String value) {
        // Title and value are both HTML-encoded, so register text with < or & cannot break the
        // markup passed to Html.fromHtml.
        return TextUtils.htmlEncode(title) + ": <b><font color='#0000aa'>" + TextUtils.htmlEncode(value) + "</font></b><br/>";
    }

    private void refreshInfo() {
        // The activity has no api until its service is bound; the connect broadcast redraws then.
        DeviceApi api = getActivity() != null ? ((DeviceActivity) getActivity()).getDevice() : null;
        if (api == null) {
            return;
        }

        String text = "";

        text += formatLine("Name", api.getDeviceName());
        text += formatLine("Id", "" + api.getDeviceId());
        text += formatLine("Hardware", "" + api.getHardVersion());
        text += formatLine("Software", "" + api.getSoftVersion());
        text += formatLine("Connection", api.isLocalConnection() ? "local" : "remote");
        text += formatLine("Access", "" + api.getAccessLevel());
        text += formatLine("Devices", "" + api.getDevices().size());

        DeviceInfo system = api.findDevice(0);
        if (system != null) {
            // The device type is encoded for the same reason as the lines.
            text += "<h4>" + TextUtils.htmlEncode(system.type) + "</h4>";
            for (int i = 0; i < system.getEntryCount(); i++) {
                Register register = system.getEntry(i);
                // Registers without a description are labelled by their tid.
                text += formatLine(register.description.isEmpty() ? register.tid : register.description, register.getDisplayWithUnit(true));
            }
        }

        infoText.setText(Html.fromHtml(text));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        // Only the toolbar and txt_info of this layout are used here.
        View view = inflater.inflate(R.layout.fragment_opentherm, parent, false);

        ((DeviceActivity)getActivity()).setupActionBar(
                (Toolbar) view.findViewById(R.id.toolbar), "System");

        infoText = (TextView)view.findViewById(R.id.txt_info);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume.
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wundasmart.app.INTENT_CONNECT");
        filter.addAction("com.wundasmart.app.INTENT_UPDATE");
        getActivity().registerReceiver(updateReceiver, filter);

        // Broadcasts sent while paused were missed, so the page redraws at once.
        refreshInfo();
    }
}
