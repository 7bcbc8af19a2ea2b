/*
 * Shows boiler state from an OpenThermStatus built on the current API config. This covers
 * communication, flame, fault, the central-heating setpoint, relative modulation and flow
 * temperature, plus modulation registers in expert mode. While resumed it listens for connect and
 * update broadcasts and rebuilds the display on each one. Values passed to sendDataPoint are
 * written on a background thread, then values are synced and the display is refreshed on the UI
 * thread. An ApiException during the write shows a toast. Tapping the fault icon opens an HTML
 * dialog describing the fault flags.
 */
package app.ui.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.help.OpenThermStatus;
import app.util2.DataPointSender;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.Register;
import com.wundasmart.app.R;

import dialogs.ParamEditSheet;
import dialogs.ChoiceDialogFragment;

import java.util.ArrayList;

public class BoilerFragment extends BaseDeviceFragment implements DataPointSender {

    /**
     * Replaced on every refreshUi call. onSetpointClicked reads its setpoint limits. It stays null
     * if refreshUi has returned early because no API config was present.
     */
    private OpenThermStatus boilerState;

    private TextView modLevelText;
    private ImageButton faultButton;
    private ImageView flameIcon;
    private Button setpointButton;
    private TextView modChSpText;
    private TextView fwtText;
    private LinearLayout modulationLayout;
    /**
     * These three buttons and modChSpText are only looked up in onCreateView when expert mode is
     * on. refreshUi writes to them only under the same condition.
     */
    private Button enableModButton;
    private Button deleteRoomButton;
    private Button removeChannelButton;

    /**
     * Registered in onResume and unregistered in onPause, so broadcast refreshes happen only while
     * the fragment is resumed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFromBroadcast(BoilerFragment.this);
        }
    };

    private void onFaultClicked(View v) {
        showFaultDialog();
    }

    private void onSetpointClicked(View v) {
        // With no API config there is no register to edit, so the tap does nothing.
        if (MyApp.getApiConfig() != null) {
            Register sp = MyApp.getApiConfig().getRegister(0, "ot_ch_sp");
            if (sp == null) {
                return;
            }
            // The editor's range comes from the boiler's reported minimum and maximum CH setpoint.
            // 30 is the fallback handed to parseFloatValue for the current value.
            ParamEditSheet.newInstance(
                    sp.description, 0, sp.tid, sp.unit, sp.parseFloatValue(30),
                    boilerState.getMinChSetpoint(), boilerState.getMaxChSetpoint(),
                    1
            ).show(getChildFragmentManager(),"");
        }
    }

    private void onEnableModClicked(View v) {
        Register reg = MyApp.getApiConfig().getRegister(0, "mod_en");
        ChoiceDialogFragment.newInstance(reg).show(getChildFragmentManager(), "");
    }

    private void onDeleteRoomClicked(View v) {
        Register reg = MyApp.getApiConfig().getRegister(0, "mod_del_room");
        ParamEditSheet.newInstanceFromRegister(reg).show(getChildFragmentManager(), "");
    }

    private void onDeleteChannelClicked(View v) {
        Register reg = MyApp.getApiConfig().getRegister(0, "mod_del_ch");
        ParamEditSheet.newInstanceFromRegister(reg).show(getChildFragmentManager(), "");
    }

    private void showError(ApiException e) {
        Context ctx = getActivity();
        Toast.makeText(ctx, e.localize(ctx), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the thread started by sendDataPoint. It writes the register, then syncs values, then
     * posts refreshUi to the UI thread so the screen shows the new values. Each getActivity check
     * skips the UI step if the fragment was detached while the write was in flight.
     */
    private void writeValue(int did, String tid, String value) {
        try {
            if (MyApp.getApiConfig() != null) {
                MyApp.getApiConfig().setRegisterValue(did, tid, value);

                MyApp.getApiConfig().syncValues(false);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(
                            () -> refreshUi()
                        );
                    }
            }
        } catch (ApiException e) {
         e.printStackTrace();
            if (getActivity() != null) {
                getActivity().runOnUiThread(
                    () -> showError(e)
                );
            }
        }
    }


    @Override
    public void sendDataPoint(int did, String tid, String value) {
        new Thread(
                () -> writeValue(did, tid, value)
        ).start();
    }

    /**
     * Shows or hides the core boiler widgets together. modulationLayout is not affected; it
     * follows expert mode instead.
     */
    private void setContentVisible(boolean visible) {
            modLevelText.setVisibility(visible ? View.VISIBLE : View.GONE);
            faultButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            setpointButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            flameIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
            fwtText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void refreshUi() {
        if (MyApp.getApiConfig() == null) {
            return;
        }
        // A fresh status snapshot is built from the config on each refresh, so every field below
        // reflects the latest synced values.
        boilerState = new OpenThermStatus(MyApp.getApiConfig());

        // Without boiler communication every core widget is hidden and none of the values below
        // are written.
        if (boilerState.isCommOk()) {
            setContentVisible(true);

            Register sp = MyApp.getApiConfig().getRegister(0, "ot_ch_sp");
            if (sp != null) {
                setpointButton.setText(sp.description + "\n" + sp.getDisplayWithUnit(true));
            }

            // setContentVisible(true) has just made the fault button visible, so this line narrows
            // it to the fault case only.
            faultButton.setVisibility(boilerState.isFault() ? View.VISIBLE : View.GONE);
            flameIcon.setImageResource(
                boilerState.isFlameOn() ? R.drawable.ic_flame_on : R.drawable.ic_flame_off
            );

            // In expert mode the modulation text takes the first color while CH is active and the
            // second color otherwise. Outside expert mode its color is left unchanged.
            if (MyApp.getApiClient().isExpertMode()) {
                modLevelText.setTextColor(
                    boilerState.isChActive() ? 0xFFFF8888 : 0xFF888888
                );
            }
            modLevelText.setText(boilerState.getRelativeModulation());

            fwtText.setText(boilerState.getFlowTemperature());

            // Each button gets its register's description and its value with unit. A missing
            // register leaves that button's text as it was.
            if (MyApp.getApiClient().isExpertMode()) {
                modulationLayout.setVisibility(View.VISIBLE);

                Register en = MyApp.getApiConfig().getRegister(0, "mod_en");
                if (en != null) {
                    enableModButton.setText(en.description + " " + en.getDisplayWithUnit(true));
                }

                Register remY = MyApp.getApiConfig().getRegister(0, "mod_del_room");
                if (remY != null) {
                    deleteRoomButton.setText(remY.description + " " + remY.getDisplayWithUnit(true));
                }

                Register remZ = MyApp.getApiConfig().getRegister(0, "mod_del_ch");
                if (remZ != null) {
                    removeChannelButton.setText(remZ.description + " " + remZ.getDisplayWithUnit(true));
                }

                Register modSp = MyApp.getApiConfig().getRegister(0, "mod_ch_sp");
                if (modSp != null) {
                    modChSpText.setText(modSp.description + " " + modSp.getDisplayWithUnit(true));
                }
            }

        } else {
            setContentVisible(false);
        }
    }

    /**
     * Static entry point used by the broadcast receiver to refresh the enclosing fragment.
     */
    static void refreshFromBroadcast(BoilerFragment boilerFragment) {
        boilerFragment.refreshUi();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Builds one HTML line: label, colon, a bold value in a fixed color, then a break. For
     * example, ("Code", "52") gives Code: <b><font color='#0000aa'>52</font></b><br/>.
     */
    private String formatFaultLine(String line, String value) {
        return line + ": " +
                "<b>" + "<font color='#0000aa'>" + value + "</font></b>" +
                "<br/>"
                ;
    }

    /**
     * Returns empty HTML for a null register. A "flags" register becomes its description followed
     * by one bullet line per bit, giving the bit's label and bold state text. Any other register
     * becomes its description and a bold value with newlines turned into <br/> and the unit
     * appended, or "---" when the display value is empty. Every non-empty result ends with two
     * breaks, which leaves a blank line before whatever follows.
     */
    private String describeFaults(Register flagsReg) {
        String html = "";
        if (flagsReg != null) {
            if (flagsReg.getType().equals("flags")) {
                html += flagsReg.description + ":";

                ArrayList<Register.FlagBit> flags = flagsReg.getFlags();
                for (Register.FlagBit fb : flags) {
                    html += "<br/> - " + fb.label + ": <b>" + fb.getStateText() + "</b>";
                }
                html += "<br/>" + "<br/>";
            } else {
                html += flagsReg.description + "<br/>" +
                        "<b>" + (flagsReg.getDisplayValue().isEmpty() ? "---" : flagsReg.getDisplayValue().replace("\n", "<br/>") + " " + flagsReg.unit) + "</b>"
                        + "<br/>" + "<br/>"
                ;
            }
        }
        return html;
    }

    private void showFaultDialog() {
        String html = "";

        Register faultFlags = MyApp.getApiConfig().getRegister(0, "ot_fault_flags");
        html += describeFaults(faultFlags);
        if (faultFlags != null) {
            // Masks the value to its low byte. For example, 0x1234 & 0x0ff gives 0x34, shown as
            // 52. An unparsable value falls back to 0 and shows 0.
            html += formatFaultLine("OEM-specific fault/error code", "" +
                    (faultFlags.parseIntValue(0) & 0x0ff)
            );
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.app_name);
        // Html.fromHtml renders the <b>, <font> and <br/> markup built above into styled dialog
        // text.
        builder.setMessage(Html.fromHtml(html));

        builder.setPositiveButton(R.string.ok, (dialog, id) -> dismissDialog(dialog, id));
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_boiler, container, false);

        modLevelText = view.findViewById(R.id.tv_mod_level);
        fwtText = view.findViewById(R.id.tv_fwt);

        faultButton = view.findViewById(R.id.iv_boiler_fault);
        faultButton.setOnClickListener(
                (v) -> onFaultClicked(v)
        );

        flameIcon = view.findViewById(R.id.iv_boiler_flame);

        setpointButton = view.findViewById(R.id.btn_ch_setpoint);
        setpointButton.setOnClickListener(
                (v) -> onSetpointClicked(v)
        );

        modulationLayout = view.findViewById(R.id.ll_BoilerModulation);

        // Expert mode is checked once, at view creation. Outside expert mode the modulation
        // section is hidden and its buttons get no listeners.
        if (MyApp.getApiClient().isExpertMode()) {
            enableModButton = view.findViewById(R.id.btn_mod_en);
            enableModButton.setOnClickListener(
                    (v) -> onEnableModClicked(v)
            );
            deleteRoomButton = view.findViewById(R.id.btn_mod_del_room);
            deleteRoomButton.setOnClickListener(
                    (v) -> onDeleteRoomClicked(v)
            );
            removeChannelButton = view.findViewById(R.id.btn_mod_del_ch);
            removeChannelButton.setOnClickListener(
                    (v) -> onDeleteChannelClicked(v)
            );
            modChSpText = view.findViewById(R.id.tv_mod_ch_sp);
        } else {
            modulationLayout.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume. Unregistering a receiver that was never
        // registered throws.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wundasmart.app.INTENT_CONNECT");
        intentFilter.addAction("com.wundasmart.app.INTENT_UPDATE");
        getActivity().registerReceiver(receiver, intentFilter);

        // Fills the screen immediately instead of waiting for the first broadcast.
        refreshUi();
    }

    @Override
    public String getTitle() {
        return getString(R.string.devmenu_boiler);
    }
}
