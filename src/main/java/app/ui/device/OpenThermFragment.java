/*
 * Shows a read-only HTML summary of OpenTherm registers read from the device service's connection.
 * While resumed, it registers a receiver for connect and update broadcasts and binds to
 * DeviceService; the binding supplies deviceApi, and both the binding and each broadcast call
 * refreshInfo, which rebuilds the whole text. refreshInfo does nothing while deviceApi is null,
 * and onPause unregisters and unbinds, so updates arrive only between onResume and onPause.
 */
package app.ui.device;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.api.Register;
import com.wundasmart.app.R;

import app.util2.Logger;

public class OpenThermFragment extends Fragment {
    /**
     * Set when the service connects and cleared on onServiceDisconnected, which Android calls only
     * when the service is lost, not on unbindService.
     */
    private DeviceApi deviceApi = null;
    private TextView infoText;

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDeviceUpdate(OpenThermFragment.this);
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binderService) {
            DeviceService.LocalBinder binder = (DeviceService.LocalBinder) binderService;
            // The bound service's connection is the DeviceApi that refreshInfo reads registers
            // from.
            setDeviceApi(OpenThermFragment.this, binder.getService().getConnection());
            onDeviceUpdate(OpenThermFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug("Fragment_OpenTherm", "onServiceDisconnected()");
            setDeviceApi(OpenThermFragment.this, null);
        }
    };

    static void setDeviceApi(OpenThermFragment f, DeviceApi value) {
        f.deviceApi = value;
    }

    static void onDeviceUpdate(OpenThermFragment f) {
        f.refreshInfo();
    }

    private String sectionHeader(String title) {
        return "<bl/><h4>" + title + "</h4>";
    }

    /**
     * A null register yields "", so a missing register leaves no line. A flags register lists each
     * flag with its state text, or dashes when its raw value is empty. Other types show the
     * display value, with newlines turned into <br/> and the unit appended, or dashes without a
     * unit when the value is empty.
     */
    private String formatRegister(Register register) {
        if (register != null) {
            if (register.getType().equals("flags")) {
                if (register.getRawValue().equals("")) {
                    return register.description + ": <b><font color='#0000aa'>" + "-----" +"</font></b><br/>";
                }
                String out = register.description + ":";
                for (Register.FlagBit flag : (java.util.List<Register.FlagBit>) register.getFlags()) {
                    out += "<br/> " + flag.label + ": <b><font color='#0000aa'>" + flag.getStateText() + "</font></b>";
                }
                out += "<br/><br/>";
                return out;
            }
            else {
                return register.description + ": <b><font color='#0000aa'>" + ( register.getDisplayValue().isEmpty() ?  "-----" : (register.getDisplayValue().replace("\n","<br/>") + " " + register.unit) ) + "</font></b><br/>";
            }
        }
        return "";
    }

    /**
     * Same bold value styling as formatRegister, for values computed here rather than read
     * straight from a register.
     */
    private String formatLine(String title, String value) {
        return title + ": <b><font color='#0000aa'>" + value + "</font></b><br/>";
    }

    /**
     * The alarm and ot_comm lines are always attempted; the detailed sections follow only when
     * ot_comm exists and parses above 0. Each section heading uses its label as written, followed
     * by that group's registers.
     */
    private void refreshInfo() {
        if (deviceApi == null) {
            return;
        }

        String text = "";

        text += formatRegister(deviceApi.getRegister(0, "alarm"));
        Register regCommStatus = deviceApi.getRegister(0, "ot_comm");
        text += formatRegister(regCommStatus);

        if (regCommStatus!=null && regCommStatus.parseIntValue(0) > 0) {

            //ID 0
            text += sectionHeader("ID0:LB");
            text += formatRegister(deviceApi.getRegister(0, "ot_status"));

            //ID 1
            text += sectionHeader("ID1");
            text += formatRegister(deviceApi.getRegister(0, "ot_ch_sp"));

            //ID 3
            text += sectionHeader("ID3");
            // Only the low byte is shown as the member id. The line is skipped when ot_slave_cfg
            // is missing, matching formatRegister, which returns "" for null.
            Register regSlaveCfg = deviceApi.getRegister(0, "ot_slave_cfg");
            if (regSlaveCfg != null) {
                // Example: a parsed value of 0x1234 shows 0x34, that is 52.
                text += formatLine("MemberID code of the slave", "" + (0xff & regSlaveCfg.parseIntValue(0)));
            }
            text += formatRegister(regSlaveCfg);

            //ID 5
            text += sectionHeader("ID5");
            // The low byte is shown as the fault code; a missing ot_fault_flags skips it in the
            // same way.
            Register regFaultFlags = deviceApi.getRegister(0, "ot_fault_flags");
            if (regFaultFlags != null) {
                // Example: a parsed value of 300 shows 300 & 0xff = 44.
                text += formatLine("OEM-specific fault/error code", "" + (0xff & regFaultFlags.parseIntValue(0)));
            }
            text += formatRegister(regFaultFlags);

            //ID 6
            text += sectionHeader("ID6");
            text += formatRegister(deviceApi.getRegister(0, "ot_rp"));

            //ID 14
            text += sectionHeader("ID14");
            text += formatRegister(deviceApi.getRegister(0, "ot_max_rml"));

            //ID 15
            text += sectionHeader("ID15");
            text += formatRegister(deviceApi.getRegister(0, "ot_max_bc"));
            text += formatRegister(deviceApi.getRegister(0, "ot_min_ml"));

            //ID 17
            text += sectionHeader("ID17");
            text += formatRegister(deviceApi.getRegister(0, "ot_rmod"));

            //ID 18
            text += sectionHeader("ID18");
            text += formatRegister(deviceApi.getRegister(0, "ot_ch_wp"));

            //ID 19
            text += sectionHeader("ID19");
            text += formatRegister(deviceApi.getRegister(0, "ot_dhw_fr"));

            //ID 25
            text += sectionHeader("ID25");
            text += formatRegister(deviceApi.getRegister(0, "ot_fwt"));

            //ID 26
            text += sectionHeader("ID26");
            text += formatRegister(deviceApi.getRegister(0, "ot_dhwt"));

            //ID 27
            text += sectionHeader("ID27");
            text += formatRegister(deviceApi.getRegister(0, "ot_outt"));

            //ID 48
            text += sectionHeader("ID48");
            text += formatRegister(deviceApi.getRegister(0, "ot_dhw_max_sp"));
            text += formatRegister(deviceApi.getRegister(0, "ot_dhw_min_sp"));

            //ID 49
            text += sectionHeader("ID49");
            text += formatRegister(deviceApi.getRegister(0, "ot_ch_max_sp"));
            text += formatRegister(deviceApi.getRegister(0, "ot_ch_min_sp"));

            //ID 56
            text += sectionHeader("ID56");
            text += formatRegister(deviceApi.getRegister(0, "ot_dhw_sp"));

            //ID 57
            text += sectionHeader("ID57");
            text += formatRegister(deviceApi.getRegister(0, "ot_max_ch_sp"));
        }


        // The whole text is replaced on each refresh, so registers that have disappeared drop out;
        // an empty string clears the view.
        infoText.setText(Html.fromHtml(text));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View view = inflater.inflate(R.layout.fragment_opentherm, parent, false);

        ((DeviceActivity)getActivity()).setupActionBar(
                (Toolbar) view.findViewById(R.id.toolbar), "OpenTherm Info");

        infoText = (TextView)view.findViewById(R.id.txt_info);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes both registrations from onResume so that the next onResume can register again
        // without duplicates.
        getActivity().unregisterReceiver(updateReceiver);
        getActivity().unbindService(serviceConnection);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wundasmart.app.INTENT_CONNECT");
        filter.addAction("com.wundasmart.app.INTENT_UPDATE");
        getActivity().registerReceiver(updateReceiver, filter);
        Intent intent = new Intent(getActivity(), DeviceService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Because unbinding does not clear deviceApi, this refresh can use the connection kept
        // from before the pause until the new binding calls onServiceConnected.
        refreshInfo();
    }
}
