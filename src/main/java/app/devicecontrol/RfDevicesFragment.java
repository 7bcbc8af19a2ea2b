/*
 * Lists a device's RF slots and runs actions on them through a DeviceApi taken from a bound
 * DeviceService. onResume binds the service, and onServiceConnected stores the api and installs a
 * poll callback. That callback syncs values, reloads slots and firmware status, and refreshes the
 * list, status line, progress bar and auto-update item on the UI thread. onPause and
 * onServiceDisconnected remove the callback and null the api. Taps and menu items open dialogs
 * whose device calls run on background threads or through DialogUtils.runWithProgress, then notify
 * the adapter on the UI thread.
 */
package app.devicecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.dialog.DialogUtils;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.api.Register;
import com.wundasmart.app.R;

import app.util2.DataPointSender;
import app.util2.Logger;

import dialogs.RegisterValueDialog;

import java.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RfDevicesFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DataPointSender {
    /**
     * One entry of the slot action dialogs. ArrayAdapter shows it through toString, so label is
     * the visible text, while actionId is what the click handlers switch on, independent of the
     * entry's position in the list.
     */
    class ChoiceItem
    {
        public ChoiceItem(int actionId, String label) {
            this.actionId = actionId;
            this.label = label;
        }

        @NonNull
        @Override
        public String toString() {
            return label;
        }

        public int actionId;
        public String label;
    }

    private RfSlotAdapter slotAdapter;
    /**
     * Null until onServiceConnected and again after onPause or onServiceDisconnected; every device
     * call in this class goes through this field.
     */
    private DeviceApi api = null;
    /**
     * Shared by showBoundingDialog, pollCalibration, recalibrateSlot and onStop; pollCalibration
     * keeps polling only while this dialog is showing, so dismissing it stops the loop.
     */
    private AlertDialog progressDialog;
    /**
     * Kept so its callback can be cleared when the fragment pauses or the service disconnects.
     */
    private DeviceService deviceService = null;
    private TextView statusText;
    private ProgressBar progressBar;
    /**
     * Null until onCreateOptionsMenu runs; the service poll later shows it with the current
     * rf_update value or hides it.
     */
    private MenuItem autoUpdateItem;

    /**
     * Runs on the UI thread, posted by pollCalibration for each status that is not Success, and
     * replaces the dialog text with the latest status and time.
     */
    private void updateStatus(DeviceApi.BindResult result) {
        progressDialog.setMessage("Status: " + result.status + ", time: " + result.time);
    }

    /**
     * Posted to the UI thread when pollCalibration's loop ends, by success or because the dialog
     * was closed; dismissing a dialog that is already gone does nothing.
     */
    private void finishCalibration() {
        slotAdapter.notifyDataSetChanged();

        progressDialog.dismiss();
    }

    /**
     * Runs on the thread started by showBoundingDialog. After one checkBinding call,
     * getBindingStatus is read once a second until it reports Success or the dialog stops showing.
     * Example: if Success comes on the third read, the dialog shows two status updates and closes
     * about two seconds after the start.
     */
    private void pollCalibration(int slotId) {
        try {
            api.checkBinding(slotId);

            while (progressDialog.isShowing())
            {
                DeviceApi.BindResult result = api.getBindingStatus(getActivity());

                if (result.status == DeviceApi.BindResult.BindStatus.Success) {
                    break;
                } else
                    getActivity().runOnUiThread(() -> RfDevicesFragment.this.updateStatus(result));

                Thread.sleep(1000);
            }

            // Reached on success or once the dialog is closed; an exception from checkBinding or
            // the loop skips this step and only prints the stack trace.
            getActivity().runOnUiThread(() -> RfDevicesFragment.this.finishCalibration());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Used by the date picker's Clear button on a background thread; only positive slot ids reach
     * resetSlot, so Clear in the all-slots picker (-1) sends nothing.
     */
    private void resetSlot(int slotId)
    {
        try {
            if (slotId > 0)
                api.resetSlot(slotId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Cancel handler for the long-click menu; no body is needed because an AlertDialog button
     * closes its dialog itself.
     */
    private static void ignoreClick(DialogInterface dialog, int which)
    {

    }

    /**
     * Cancel handler for the remove confirmation; the explicit dismiss repeats what the button
     * already does.
     */
    private static void dismissClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }


    /**
     * Asks before unbinding a slot, with the slot number filled into the remove_rfdevice_question
     * string; Yes closes the dialog before the work starts.
     */
    private void confirmRemoveSlot(int slotId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.remove_rfdevice_question, Integer.toString(slotId)));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            private void onRemoved()
            {
                slotAdapter.notifyDataSetChanged();
            }

            private void removeSlot(int slotId)
            {
                try {
                    api.unbindSlot(slotId);
                    getActivity().runOnUiThread(() -> onRemoved());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();

                // unbindSlot runs off the UI thread; on success onRemoved is posted back to
                // refresh the list, and a failure only prints the stack trace.
                new Thread(()->removeSlot(slotId)).start();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> RfDevicesFragment.dismissClick(dialog,which));
        builder.show();
    }


    /**
     * FirmwareCallback keeps all six arguments until the user answers, and only Yes starts the
     * update.
     */
    private void confirmUpdate(String model, String version, int slotId, String target, boolean recovery, int mode)
    {
        DialogUtils.showConfirm(getActivity(), getString(R.string.app_name),
                getString(R.string.update_rfdevice_question, Integer.toString(slotId)), new FirmwareCallback(this, model, version, slotId, target, recovery, mode));
    }


    /**
     * The version is picked from the slot number: below 21 gives "1.2", 21 to 70 gives "1.1", and
     * 71 or more gives "1.0". For example, slot 45 fails the first test and passes the second, so
     * "1.1" is sent. The model is passed from the list item unchanged.
     */
    private void startFirmwareUpdate(RfSlotAdapter.SlotItem item, String target, boolean recovery, int mode)
    {
        confirmUpdate(item.model, (item.slotId < 21) ? "1.2" : ((item.slotId < 71) ? "1.1" : "1.0") , item.slotId, target, recovery, mode);
    }

    // gives the date and firmware task classes access to the api
    static DeviceApi getApi(RfDevicesFragment fragment)
    {
        // Returns the field as it is now, so a task that runs after the fragment has paused gets
        // null.
        return fragment.api;
    }

    /**
     * For a positive slot id, the picker starts at the date held in the slot's cvd register. For
     * the menu's -1, it opens on today's date and the register lookup result is not used.
     */
    private void showDatePicker(int slotId)
    {
        final Calendar d = Calendar.getInstance();

        // get the Date
        Register chip_date = api.getRegister(slotId, "cvd");

        // The register value is read as seconds and multiplied by 1000 for Calendar's
        // milliseconds, so 86400 opens one day after the epoch.
        if (slotId > 0)
        {
            // A slot without a cvd register gets no picker at all.
            if (chip_date == null)
                return;

            // set the calendar to the date stored on the device
            d.setTimeInMillis(chip_date.parseLongValue(0) * 1000);
        }

        // initiate the date picker and a button
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DateSetListener(this, slotId), d.get(Calendar.YEAR), d.get(Calendar.MONTH),
                d.get(Calendar.DAY_OF_MONTH));


        // neutral button clears the date
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear",  (dialog1, which) -> clearDate(slotId, dialog1, which));
         // The date path and the Clear path use the same slot id, so a positive id writes or
         // resets that slot and -1 goes to the all-slots branches.
         dialog.show();
    }

    /**
     * The dialog arguments are not used; the reset runs on a new thread, and the dialog closes by
     * itself as it does for any dialog button.
     */
    private void clearDate(int slotId, DialogInterface dialog, int which) {
        new Thread(()->resetSlot(slotId)).start();
    }


    /**
     * Click handler of the long-click menu: which is the list position, mapped back to its
     * ChoiceItem to read the actionId; 0 starts bounding, 1 asks to remove the slot, and other ids
     * do nothing.
     */
    private void onChoiceSelected(ArrayAdapter customItem, RfSlotAdapter.SlotItem item, DialogInterface dialog, int which)
    {
        dialog.dismiss();

        switch (((ChoiceItem)customItem.getItem(which)).actionId)
        {
            case 0: showBoundingDialog(item.slotId); break;
            case 1: confirmRemoveSlot(item.slotId); break;
        }
    }

    /**
     * Any earlier dialog is dismissed before the field is reassigned so it does not stay on screen
     * unreferenced. Back or an outside tap cancels the new dialog, which is how the user stops
     * polling, and show() comes before the thread starts so the loop sees isShowing true on its
     * first check.
     */
    private void showBoundingDialog(final int slotId)
    {
        if (progressDialog != null)
            progressDialog.dismiss();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage("bounding....");
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.show();
        new Thread(()->pollCalibration(slotId)).start();
    }

    /**
     * Edits a register's value: the field starts with the current display value and the cursor
     * after it, and asks for a numeric keyboard that allows a decimal point.
     */
    private void openRenameDialog(final Register register)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(register.description);
        	
        /* Set an EditText view to get user input */
        final EditText input = new EditText(getActivity());
        input.setText(register.getDisplayValue());
        input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setSelection(register.getDisplayValue().length());
        alert.setView(input);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is read here on the UI thread, before the write thread starts, because
                // views may only be touched from the UI thread.
                String value = input.getText().toString();
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The register is addressed by its parent's number and its
                                    // tid; on success the list is refreshed on the UI thread, and
                                    // a failure only prints the stack trace.
                                    api.setRegisterValue(register.parent.number, register.tid, value);

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            slotAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                ).start();
            }

        });

        // The button closes the dialog by itself and nothing is written.
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alert.show();
    }

    /**
     * A negative slot id sends one fixed radiocmd request whose query names slots 21 to 70; any
     * other id calls activateSlot for that slot. runWithProgress runs execute, and on success
     * onSuccess refreshes the list.
     */
    private void recalibrateSlot(int slotId)
    {
        DialogUtils.runWithProgress(getActivity(), "Sending calibration command. Please wait...", new DialogUtils.TaskCallback() {
            @Override
            public void execute() throws Exception {
                if (slotId < 0)
                    api.fetchXml("radiocmd.cgi?slot_begin=21&slot_end=70&cmd=4&data_0=1&data_1=0&time=300");
                else
                    api.activateSlot(slotId);
            }

            @Override
            public void onSuccess() {
                slotAdapter.notifyDataSetChanged();
        }
        });

        // Dismissing the bounding dialog here also ends any pollCalibration loop that is waiting
        // on it.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * -1 selects the bulk branch of recalibrateSlot.
     */
    private void recalibrateAll()
    {
        recalibrateSlot(-1);
    }

    /**
     * Sends updatefirmware.cgi?delete under a progress dialog; the returned document is not read,
     * and the list is refreshed once the request succeeds.
     */
    private void removeFiles()
    {
        DialogUtils.runWithProgress(getActivity(), "Remove files...", new DialogUtils.TaskCallback()
        {
            @Override
            public void execute() throws Exception {
                api.fetchXml("updatefirmware.cgi?delete");
            }

            @Override
            public void onSuccess() {
                slotAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Keeps the auto-update item so the service poll can change its title and visibility later.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_rf, menu);

        autoUpdateItem = menu.findItem(R.id.action_service_autoupdate);
    }

    /**
     * setHasOptionsMenu is what makes onCreateOptionsMenu run. The adapter starts empty here, and
     * the service poll fills it through refresh once api is connected. The fragment itself handles
     * list clicks and long clicks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rfslot_list, container,
                false);

        ((DeviceActivity)getActivity()).setupActionBar((Toolbar)rootView.findViewById(R.id.toolbar), "RF Service");

        setHasOptionsMenu(true);

        slotAdapter = new RfSlotAdapter(getActivity());

        ListView listView = rootView.findViewById(R.id.ll_rfdeviceslist);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setAdapter(slotAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        statusText = rootView.findViewById(R.id.txt_update_status);
        progressBar = rootView.findViewById(R.id.progressBar);
        listView.setNestedScrollingEnabled(true);

        return rootView;
    }


    /**
     * Bulk items return true right away; model items break out of the switch and reach the final
     * return.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        FragmentManager fm = getParentFragmentManager();

        switch (item.getItemId())
        {
            case R.id.action_recalibrate_all:
                recalibrateAll();
                return true;
            case R.id.action_delete_all_firmware:
                removeFiles();
                return true;
            case R.id.action_service_autoupdate:
                // Opens the value dialog for device 0's rf_update register, and does nothing if
                // that register is absent.
                Register register = api.findDevice(0).findEntry("rf_update");
                if (register != null) {
                    RegisterValueDialog dialogFragment = RegisterValueDialog.newInstance(register);
                    dialogFragment.show(getChildFragmentManager(), "");
                }
                return true;
            // With -1, showDatePicker opens on today's date and the chosen date goes through
            // setDayStart instead of to one slot.
            case R.id.action_set_cvd_to_all:
                showDatePicker(-1);
                return true;
            // Each model item opens a FirmwareUpdateDialog with this fragment, slot 0, an empty
            // tag, the model name and a fixed version; only the last two change from case to case.
            case R.id.action_BP1_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "BP1", "1.0");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_BP2_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "BP2", "1.0");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_BP5_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "BP5", "1.2");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_BT1_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "BT1", "1.2");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_BT2A_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "BT2A", "1.0");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_BT2_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "BT2", "1.1");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_BT3_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "BT3", "1.0");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_BT4B_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "BT4B", "1.0");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_BT4_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "BT4", "1.0");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_BT5_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "BT5", "1.2");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_BT5v3_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "BT5V3", "2.0");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_BT6_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "BT6", "1.0");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_HB2_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "HB2", "1.0");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_HB3_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "HB3", "1.4");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_HB4_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "HB4", "1.0");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_HB5_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "HB5", "1.1");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_HB6V_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "HB6V", "1.0");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_HB6_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "HB6", "1.0");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_TH1_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "TH1", "1.1");
                dialogFragment.show(fm, "TAG");
                break;
            }
            // TH2 appears twice, with "1.9" here and "1.1" in the next case.
            case R.id.action_TH2_1_9_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "TH2", "1.9");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_TH2_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "TH2", "1.1");
                dialogFragment.show(fm, "TAG");
                break;
            }
            // The model string is upper case even where the menu id is not: action_TH3k_menu sends
            // "TH3K", and BT5v3 and TH4k do the same.
            case R.id.action_TH3k_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "TH3K", "1.1");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_TH4k_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "TH4K", "1.0");
                dialogFragment.show(fm, "TAG");
                break;
            }
            case R.id.action_TH5_menu: {
                String tag = "";
                FirmwareUpdateDialog dialogFragment = FirmwareUpdateDialog.newInstance(this, 0, tag, "TH5", "1.0");
                dialogFragment.show(fm, "TAG");
                break;
            }
        }

        // Every item, listed or not, is reported as handled.
        return true;
    }



    /**
     * Undoes onResume: it unbinds, clears the service callback so the poll stops calling into this
     * fragment, then drops both references, so work started earlier sees api as null afterwards.
     */
    @Override
    public void onPause() {
        super.onPause();

        Logger.debug("Fragment_RFDevices", "onPause();");
        getActivity().unbindService(serviceConnection);
        if (deviceService != null)
            deviceService.callback = null;
        deviceService = null;
        api = null;
    }

    /**
     * Binds on every resume, paired with the unbind in onPause; BIND_AUTO_CREATE creates the
     * service if it is not running, and the result arrives later in serviceConnection.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("Fragment_RFDevices", "onResume();");

        // bind to the device service
        Intent intent = new Intent(getActivity(), DeviceService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE); //Binding to the service!
    }

    /**
     * Closes any bounding progress dialog when the fragment stops, which also ends its poll loop.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Shows a non-cancelable progress dialog from the activity, writes the register on a new
     * thread, and closes the dialog on the UI thread when the write returns.
     */
    @Override
    public void sendDataPoint(final int slotId, final String register, final String value)
    {
        final AlertDialog progress = ((DeviceActivity)getActivity()).showProgressDialog();
        progress.setTitle(R.string.app_name);
        progress.setMessage(getString(R.string.PleaseWait));
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    api.setRegisterValue(slotId, register, value);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    });
                }
                catch (Exception e)
                {
                    progress.dismiss();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The activity is checked because the connection can arrive after the fragment is
        // detached; in that case nothing is stored and no callback is installed. The binder is
        // cast to DeviceService.LocalBinder, so only the in-process DeviceService fits here.
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            Activity activity = RfDevicesFragment.this.getActivity();
            if (activity != null) {
                Logger.debug("Fragment_RFDevices", "onServiceConnected()");

                DeviceService.LocalBinder binder = (DeviceService.LocalBinder) service;
                deviceService = binder.getService();
                // From here until pause or disconnect, the api calls in this fragment have a
                // connection to use.
                api = binder.getService().getConnection();
                deviceService.callback = new DeviceService.PollTask() {

                    // One poll step: syncValues(true), then the extended device list into the
                    // adapter, then the first update element of the firmware status handed to the
                    // UI thread through the activity captured at connect time. Any exception
                    // abandons the rest of the step and prints the stack trace.
                    @Override
                    public void performWork() {
                        try {
                            api.syncValues(true);
                            Document response = api.fetchXml("getdevices.cgi?extended");

                            slotAdapter.refresh(api, response);

                            response = api.fetchXml("updatefirmware.cgi?status");
                            Element firmware_element = (Element) response.getDocumentElement().getElementsByTagName("update").item(0);

                            activity.runOnUiThread(() -> updateFromElement(firmware_element));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // api is checked again because onPause may have cleared it between the fetch
                    // and this UI-thread run. With rf_vid present and slotid="3", the text reads
                    // "RFVID: <value>, Slot: 3,    Status: <status>"; without rf_vid the RFVID
                    // part is left out.
                    private void updateFromElement(Element element) {
                        try {
                            if (api != null) {
                                slotAdapter.notifyDataSetChanged();

                                Register register = api.getRegister(0, "rf_vid");
                                String rfdeviceId = "";
                                if (register != null)
                                    rfdeviceId = "RFVID: " + register.getDisplayValue() + ", ";
                                statusText.setText(rfdeviceId
                                        + "Slot: " + element.getAttribute("slotid") + ",    Status: "
                                        + element.getAttribute("status") + ""
                                );

                                // A missing progress attribute gives 0, and progress="40" sets the
                                // bar to 40; a non-numeric value throws and is caught below, and
                                // the updates already made stay in place.
                                final int progress = (element.hasAttribute("progress")) ? Integer.parseInt(element.getAttribute("progress")) : 0;
                                progressBar.setProgress(progress);

                                // autoUpdateItem is null until the menu is built. The item is
                                // shown only when rf_update exists and parseIntValue(-1) returns 0
                                // or more, with a title such as "AUTO:1"; otherwise it is hidden.
                                if (autoUpdateItem != null && api != null) {
                                    Register auto_update = api.findDevice(0).findEntry("rf_update");
                                    if (auto_update != null && auto_update.parseIntValue(-1) >= 0) {
                                        autoUpdateItem.setVisible(true);
                                        autoUpdateItem.setTitle("AUTO:" + auto_update.getDisplayValue());
                                    } else
                                        autoUpdateItem.setVisible(false);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public int getDelay() {
                        return 1000;
                    }
                };

                DeviceService.sendUpdateBroadcast(RfDevicesFragment.this.getActivity());
            }
        }

        // Android calls this when the service connection is lost unexpectedly; it clears the same
        // state as onPause but does not unbind.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.debug("Fragment_RFDevices", "onServiceDisconnected()");

            if (deviceService != null)
                deviceService.callback = null;
            deviceService = null;
            api = null;
        }
    };

    /**
     * Builds the action list from the slot's state and model. Ids are not positions: for a bound
     * BT1 slot with variant 1 the list is Set date, Update, Update (recovery) and the two
     * bootloader updates, so position 0 maps to id 21 and position 4 to id 4.
     */
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {

        RfSlotAdapter.SlotItem item = (RfSlotAdapter.SlotItem)slotAdapter.getItem(position);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Slot id: " + item.slotId + " / " + item.model);

        final ArrayAdapter items =
                new ArrayAdapter<ChoiceItem>(getActivity(), android.R.layout.select_dialog_item);

        if (item.isBound())
        {
            // The six register and calibration actions appear only for TH2, TH3, TH3K and TH5.
            if ("TH2".equals(item.model) || "TH3".equals(item.model) || "TH3K".equals(item.model) || "TH5".equals(item.model))
            {
                items.add(new ChoiceItem(11, "Set minimum position"));
                items.add(new ChoiceItem(12, "Set operation range"));
                items.add(new ChoiceItem(16, "Set start position (S)"));
                items.add(new ChoiceItem(13, "Set force (pulses)"));
                items.add(new ChoiceItem(14, "Recalibrate"));
                items.add(new ChoiceItem(15, "Dump"));
            }

            if ("BT1".equals(item.model))
            {
                items.add(new ChoiceItem(21, "Set date"));
            }

            items.add(new ChoiceItem(1, "Update"));
            items.add(new ChoiceItem(2, "Update (recovery)"));

            // Slots with variant 3 get no bootloader updates.
            if (item.variant != 3) {
                items.add(new ChoiceItem(3, "Update (bootloader)"));
                items.add(new ChoiceItem(4, "Update (bootloader, recovery)"));
            }
        } else {
            // An unbound slot can only be bound.
            items.add(new ChoiceItem(0, "Bound"));
        }

        // -1 leaves no entry checked; the handler dismisses the dialog itself because picking an
        // item in a single-choice list does not close it.
        builder.setSingleChoiceItems( items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                switch (((ChoiceItem)items.getItem(which)).actionId)
                {
                    case 0: showBoundingDialog(item.slotId); break;
                    // Ids 1 to 4 differ only in arguments: 1 and 2 pass a null target with mode 1,
                    // 3 and 4 pass "boot" with mode 0, and the even ids set recovery.
                    case 1: startFirmwareUpdate(item, null, false, 1); break;
                    case 2: startFirmwareUpdate(item, null, true, 1); break;
                    case 3: startFirmwareUpdate(item,"boot",false, 0); break;
                    case 4: startFirmwareUpdate(item,"boot",true, 0); break;
                    // Each register action looks up a named entry of the slot's device and opens
                    // the value editor on it.
                    case 12: openRenameDialog(api.findDevice(item.slotId).findEntry("vpos_range"));break;
                    case 11: openRenameDialog(api.findDevice(item.slotId).findEntry("vpos_min"));break;
                    case 16: openRenameDialog(api.findDevice(item.slotId).findEntry("vpos_start"));break;
                    case 13: openRenameDialog(api.findDevice(item.slotId).findEntry("downforce"));break;
                    case 21: showDatePicker(item.slotId);break;
                    // A positive slot id here sends recalibrateSlot down the activateSlot branch.
                    case 14: recalibrateSlot(item.slotId);      break;
                    // Dump opens the register's value dialog only if the slot has a dump register.
                    case 15:
                        Register register = api.getRegister(item.slotId, "dump");
                        if (register != null)
                            RegisterValueDialog.newInstance(register).show(getChildFragmentManager(), "");
                }
            }
        } );

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Offers Bound and Unbound for a bound slot and only Bound otherwise, and onChoiceSelected
     * handles the choice; returning true consumes the long click so onItemClick does not also run.
     */
    @Override
    public boolean onItemLongClick(AdapterView adapter, View view, int i, long l) {
        RfSlotAdapter.SlotItem item = (RfSlotAdapter.SlotItem)slotAdapter.getItem(i);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Slot id: " + item.slotId);

        final ArrayAdapter items =
                new ArrayAdapter<ChoiceItem>(getActivity(), android.R.layout.select_dialog_item);

        if (item.isBound())
        {
            items.add(new ChoiceItem(0, "Bound"));
            items.add(new ChoiceItem(1, "Unbound"));
            } else {
        items.add(new ChoiceItem(0, "Bound"));
        }

        builder.setSingleChoiceItems( items, -1, (dialog, which) -> onChoiceSelected(items, item, dialog, which));

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> RfDevicesFragment.ignoreClick(dialog, which));
        final AlertDialog dialog = builder.create();

        dialog.show();


        return true;
    }
}
