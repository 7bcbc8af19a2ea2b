/*
 * Static helpers that build Material-themed dialogs from inflated layouts, set their title and
 * button texts, and wire each button to a small private handler that dismisses the dialog before
 * calling back. Several dialogs edit device registers: they read the register's current value into
 * checked items or selected buttons, and on save they encode the choice, often as a bitmask, and
 * hand it to a DataPointSender or RequestSubmitter. Background work runs on a new Thread behind a
 * non-cancelable progress dialog, and its success or error is handed back to the UI thread through
 * runOnUiThread. Privilege checks read the access level from MyApp's API config and show a toast
 * when they refuse.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceInfo;
import com.teldevio.android.app.api.Register;
import com.teldevio.android.app.rooms.WundaSelectTempView;
import com.wundasmart.app.R;

import app.device.AccessMode;
import app.device.UserPrivilege;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.help.HelpLinks;
import app.util2.DataPointSender;
import app.util2.Logger;
import app.util2.RequestSubmitter;
import app.util2.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract only so it can't be instantiated; every member is static or nested.
 */
public abstract class DialogUtils2
{
    /**
     * Receives the whole item list handed to the multi-choice dialog, checked and unchecked items
     * alike, so the receiver must filter on checked itself.
     */
    public interface MultiSelectCallback
    {
        void onSelected (List<MultiSelectItem> result);
    }

    /**
     * Called with a single chosen item; confirmSingleChoice calls it once for each item still
     * marked checked.
     */
    public interface SingleChoiceCallback
    {
        void onItemSelected (MultiSelectItem item);
    }

    /**
     * Only one of the two methods runs per button press; the dialog is already dismissed when it
     * does.
     */
    public interface YesNoCallback
    {
        void onPositive ();
        void onNegative ();
    }

    /**
     * Receives the edit field's text as it stands when the positive button is pressed.
     */
    public interface TextInputCallback
    {
        void onText (String text);
    }

    /**
     * Run on the UI thread after a loading-dialog action finishes without throwing.
     */
    public interface CompletionAction {
        void onDone ();
    }

    /**
     * Replaces the default error dialog for loading dialogs; reportError calls it on the UI
     * thread.
     */
    public interface ErrorHandler {
        void onError (Activity activity, Exception e);
    }

    /**
     * Work run on a background thread by showLoadingDialogWithError; any exception it throws goes
     * to the error path.
     */
    public interface ThrowingAction
    {
        void run() throws ApiException;
    }

    /**
     * Work unit for showProgressDialog: execute runs on a worker thread, while onSuccess and
     * onError are posted to the UI thread afterwards.
     */
    public static abstract class BackgroundTask {
        interface ProgressListener {
            void update (String text);
        }

        /**
         * Installed by showProgressDialog just before the worker thread starts; until then
         * onProgress does nothing.
         */
        ProgressListener progressListener = null;

        /**
         * Default error path shows the exception in a message dialog; subclasses override to
         * handle it differently.
         */
        public void onError (Activity activity, Exception e) {
            showErrorOnUiThread(activity, e);
        }

        public void onSuccess() { }
        public abstract void execute () throws Exception;

        /**
         * Safe to call from execute on the worker thread, because the installed listener forwards
         * the text to the UI thread.
         */
        public void onProgress (String text)
        {
            if (progressListener != null) {
                progressListener.update(text);
            }
        }
    }

    /**
     * Mutable row model shared by the choice dialogs; they flip checked directly on these objects,
     * so the caller's list reflects the user's toggles.
     */
    public static class MultiSelectItem
    {
        /**
         * A disabled item is drawn greyed in the multi-choice dialog and gets no click handler.
         */
        public boolean enabled = true;
        /**
         * Only the single-choice dialog reads this: a non-selectable item loses its radio drawable
         * and picks itself as soon as it is tapped.
         */
        public boolean selectable = true;
        /**
         * Save helpers parse this as a bit number or send it as the register value, depending on
         * the dialog.
         */
        public String id;
        public boolean checked;
        public String text;

        /**
         * Items built this way stay enabled and selectable.
         */
        public MultiSelectItem(String id, boolean checked, String text) {
            this.id = id;
            this.checked = checked;
            this.text = text;
        }

        public MultiSelectItem(String id, boolean enabled, boolean checked, boolean selectable, String text) {
            this.id = id;
            this.checked = checked;
            this.text = text;
            this.enabled = enabled;
            this.selectable = selectable;
        }

        @Override
        public String toString() {
            return "MultiSelectItem{" +
                    "text='" + text + '\'' +
                    ", id=" + id +
                    ", checked=" + checked +
                    '}';
        }
    }

    /**
     * Builds one toggle row per item inside ll_content; tapping an enabled row flips its checked
     * flag and swaps the on/off icon. The right button passes the whole list to the callback, the
     * left one only closes the dialog.
     */
    public static void showMultiChoiceDialog (Activity activity, String title, String details,
       String button_left_text, String button_right_text, final List<MultiSelectItem> items,
        final  MultiSelectCallback callback
    )
    {
        final LayoutInflater inflater = activity.getLayoutInflater();

        final MaterialAlertDialogBuilder alertDialogBuilder  = new MaterialAlertDialogBuilder (
            activity,
                R.style.MyThemeOverlayAlertDialog);

        // Inflated without a parent because the builder takes it as the dialog's content view.
        View dialogView = inflater.inflate(R.layout.wunda_dialog_multi_choice, null, false);

        alertDialogBuilder.setView (dialogView);

        LinearLayout ll_content = (LinearLayout) dialogView.findViewById (R.id.ll_content);

        for (int i = 0; i < items.size(); i++) {
            View view = inflater.inflate (R.layout.wunda_dialog_multi_choice_item, ll_content, false);

            TextView text = view.findViewById(R.id.txt_text);
            text.setText (items.get(i).text);
            // The list index is stored as the tag so the shared click handler can find the item
            // for this row.
            view.setTag(i);

            ImageView iv = view.findViewById(R.id.iv_State);

            // Disabled rows keep their current checked value but can't change it, since no click
            // listener is attached.
            if(items.get(i).enabled)
            {
                int resid = items.get(i).checked ? R.drawable.ic_toogle_button_on : R.drawable.ic_toogle_button_off;
                iv.setImageResource(resid);

                view.setOnClickListener(v -> {
                    // Reads the index back from the tag, so each row updates its own item without
                    // capturing the loop variable.
                    Integer index = (Integer) v.getTag();
                    MultiSelectItem data = items.get (index);

                    // Flips the flag on the caller's object at once, so the change stays on the
                    // item even if the dialog is later dismissed with the left button.
                    data.checked = !data.checked;

                    View view1 = v;
                    ImageView iv1 = view1.findViewById(R.id.iv_State);
                    int resid1 = data.checked ? R.drawable.ic_toogle_button_on : R.drawable.ic_toogle_button_off;
                    iv1.setImageResource(resid1);
                });
            }
            else {
                iv.setImageDrawable(null);
                // Translucent black overlay that greys out the disabled row.
                view.setBackgroundColor(0x20000000);
                view.setEnabled(items.get(i).enabled);
            }

            ll_content.addView (view);
        }

        // Created before the title and buttons are set because the button handlers must capture
        // this dialog instance.
        final AlertDialog alertDialog = alertDialogBuilder.create();

        ((TextView)dialogView.findViewById(R.id.txt_title)).setText (title);
        // Details are shown as HTML, and the subtitle view becomes visible only for a non-empty
        // string.
        if (details != null && !details.isEmpty()) {
            ((TextView) dialogView.findViewById(R.id.txt_subtitle)).setText(Html.fromHtml(details));
            ((TextView) dialogView.findViewById(R.id.txt_subtitle)).setVisibility(View.VISIBLE);
        }

        ((Button)dialogView.findViewById(R.id.btn_no)).setText(button_left_text);
        // The left button leaves the items untouched and calls no callback.
        dialogView.findViewById(R.id.btn_no).setOnClickListener((v) -> dismissMultiChoice (alertDialog, v));

        ((Button)dialogView.findViewById(R.id.btn_yes)).setText(button_right_text);
        dialogView.findViewById(R.id.btn_yes).setOnClickListener((v) -> confirmMultiChoice (alertDialog, callback, items, v));

        alertDialog.show();
    }

    /**
     * Fills a RadioGroup with one radio row per item, drawing a thin divider between rows and
     * scrolling to the last checked item once shown. The dialog can't be cancelled by back press
     * or outside touch, so one of the buttons or a non-selectable item must close it.
     */
    public static void showSingleChoiceDialog (Activity activity, String title, String details,
                                               String button_left_text, String button_right_text, final List<MultiSelectItem> items,
                                               final  SingleChoiceCallback callback
    )
    {
        final LayoutInflater inflater = activity.getLayoutInflater();

        final MaterialAlertDialogBuilder alertDialogBuilder  = new MaterialAlertDialogBuilder (
            activity,
                R.style.MyThemeOverlayAlertDialog);

        View dialogView = inflater.inflate(R.layout.wunda_dialog_single_choice, null, false);

        alertDialogBuilder.setView (dialogView);

        final ScrollView scrollView = dialogView.findViewById(R.id.scrollView);
        RadioGroup ll_content = (RadioGroup) dialogView.findViewById (R.id.ll_content);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Both cancel paths are off, leaving closure to the button handlers or to a tap on a
        // non-selectable item.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        // Ends up as the view of the last checked item, because later checked items overwrite it.
        View scrollTo = null;

        for (int i = 0; i < items.size(); i++) {
            View view = inflater.inflate (R.layout.wunda_dialog_single_choice_item, ll_content, false);

            RadioButton radioButton = view.findViewById(R.id.rb_radiobutton);
            // The list index is used as the button id; updateItemChecked and selectSingleItem rely
            // on it to find the item.
            radioButton.setId (i);
            radioButton.setText(Html.fromHtml(items.get(i).text));
            radioButton.setChecked(items.get(i).checked);
            // Keeps each item's checked flag in step with its radio button, so confirmSingleChoice
            // can read the choice from the list.
            radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> updateItemChecked (items, buttonView, isChecked));

            ll_content.addView (view);

            // A non-selectable item works as an action: tapping it dismisses the dialog and
            // reports that item at once.
            if(!items.get(i).selectable)
            {
                radioButton.setCompoundDrawables(null, null, null, null);
                radioButton.setOnClickListener((v) -> selectSingleItem (alertDialog, callback, items, v));

            }

            // Divider line between radio button items
            if (i < items.size()-1) {
                // One-pixel line in the primary text color, added only between rows, so none
                // follows the last item.
                View viewl = new View(activity);
                viewl.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
                viewl.setBackgroundColor(activity.getResources().getColor(R.color.textColorPrimary));
                ll_content.addView(viewl);
            }

            if (items.get(i).checked) {
                scrollTo = view;
            }
        }

        ((TextView)dialogView.findViewById(R.id.txt_title)).setText (title);
        if (details != null && !details.isEmpty())
        {
            ((TextView)dialogView.findViewById(R.id.txt_subtitle)).setText (details);
            ((TextView)dialogView.findViewById(R.id.txt_subtitle)).setVisibility(View.VISIBLE);
        }

        Button b_no = dialogView.findViewById(R.id.btn_no);
        // A null label hides the button; an empty string still shows it.
        b_no.setVisibility(button_left_text != null ? View.VISIBLE : View.GONE);
        b_no.setText(button_left_text);
        b_no.setOnClickListener((v) -> dismissSingleChoice (alertDialog, v));

        Button b_yes = dialogView.findViewById(R.id.btn_yes);
        b_yes.setText(button_right_text);
        b_yes.setVisibility(button_right_text != null ? View.VISIBLE : View.GONE);
        b_yes.setOnClickListener((v) -> confirmSingleChoice (alertDialog, items, callback, v));

        final View theScrollTo = scrollTo;
        // Scrolling waits for the show listener, because the row has no top offset until the
        // dialog has been laid out.
        alertDialog.setOnShowListener(dialog -> scrollToView (theScrollTo, scrollView, dialog));

        alertDialog.show();
    }


    /**
     * Meant to run on a worker thread: runs the action, dismisses the progress dialog, then posts
     * the completion to the UI thread. Any exception also dismisses the dialog, is printed, and is
     * routed through reportError, which falls back to the default error dialog when the handler is
     * null.
     */
    public static  void runWithProgress (
        final ThrowingAction cbThrowAction,
        final AlertDialog alertDialog,
        final Activity activity,
        final CompletionAction completion,
        ErrorHandler errorHandler
    )
    {
        try {
            cbThrowAction.run();
            alertDialog.dismiss();
            activity.runOnUiThread(() -> DialogUtils2.runCompletion (completion));
        }
        catch (Exception e) {
            alertDialog.dismiss();
            e.printStackTrace();
            activity.runOnUiThread(() -> DialogUtils2.reportError (errorHandler, activity, e));
        }
    }


    /**
     * Yes/no dialog with caller-chosen labels; an empty label hides its button, which is how the
     * message boxes show only OK. A null callback is allowed, since both handlers check it.
     */
    public static void showYesNoDialogFull (
        final Activity activity,
        String title,
        String text,
        String btnNo,
        String btnYes,
        final YesNoCallback callback)
    {
        final MaterialAlertDialogBuilder alertDialogBuilder  = new MaterialAlertDialogBuilder (
            activity,
            R.style.MyThemeOverlayAlertDialog);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.wunda_dialog_yes_no, null, false);
        alertDialogBuilder.setView (dialogView);

        final AlertDialog alertDialog = alertDialogBuilder.create();

        ((TextView)dialogView.findViewById(R.id.txt_title)).setText (title);
        ((TextView)dialogView.findViewById(R.id.txt_text)).setText (text);

        Button btn_no = (Button)dialogView.findViewById (R.id.btn_no);
        // Only an empty string hides the button; the label must not be null because isEmpty is
        // called on it.
        btn_no.setVisibility(btnNo.isEmpty() ? View.GONE : View.VISIBLE);
        btn_no.setText(btnNo);
        btn_no.setOnClickListener((v) -> confirmNo (alertDialog, callback, v));

        Button btn_yes = (Button)dialogView.findViewById (R.id.btn_yes);
        btn_yes.setVisibility(btnYes.isEmpty() ? View.GONE : View.VISIBLE);
        btn_yes.setText(btnYes);
        btn_yes.setOnClickListener((v) -> confirmYes (alertDialog, callback, v));

        // The window is resized once shown so it wraps its content instead of taking the theme's
        // default width.
        alertDialog.setOnShowListener(dialog -> fixYesNoDialogSize (alertDialog, dialog));

        alertDialog.show();
    }

    private static void dismissMultiChoice(AlertDialog d, View v) {
        d.dismiss();
    }

    /**
     * Dismisses first and then hands over the same list the dialog was editing, including
     * unchecked items.
     */
    private static void confirmMultiChoice(AlertDialog d, MultiSelectCallback cb, List list, View v) {
        d.dismiss();
        cb.onSelected(list);
    }

    private static void dismissSingleChoice(AlertDialog d, View v) {
        d.dismiss();
    }

    /**
     * The view id is the list index set in showSingleChoiceDialog; a null callback just closes the
     * dialog.
     */
    private static void selectSingleItem(AlertDialog d, SingleChoiceCallback cb, List list, View v) {
        d.dismiss();
        if (cb != null) {
            cb.onItemSelected((MultiSelectItem) list.get(v.getId()));
        }
    }

    /**
     * Runs for both the newly checked and the newly unchecked button, keeping the flags in step.
     */
    private static void updateItemChecked(List list, CompoundButton col, boolean c) {
        ((MultiSelectItem) list.get(col.getId())).checked = c;
    }

    /**
     * Reports every item still flagged checked, so pre-checked items that were never unchecked are
     * reported too.
     */
    private static void confirmSingleChoice(AlertDialog d, List list, SingleChoiceCallback cb, View v) {
        d.dismiss();
        for (MultiSelectItem it : (List<MultiSelectItem>) list) {
            if (it.checked && cb != null) {
                cb.onItemSelected(it);
            }
        }
    }

    /**
     * Scrolls only when some item was checked; otherwise the list stays at the top.
     */
    private static void scrollToView(View v, ScrollView sv, DialogInterface d) {
        if (v != null) {
            sv.scrollTo(0, v.getTop());
        }
    }

    /**
     * The selected state is what saveConfigureSelection later reads, so toggling it is the whole
     * edit.
     */
    private static void toggleButtonSelected(View v) {
        Button b = (Button) v;
        b.setSelected(!b.isSelected());
    }

    /**
     * Rebuilds two register values from the selected buttons: row i writes into vals[i/2] at bit
     * (i%2)*16+j, where j is the button's index in ids. For example, row 1 with button index 3
     * sets bit 19 of vals[0], and row 2 with index 0 sets bit 0 of vals[1]. Rows that were skipped
     * and ids of 0 contribute nothing.
     */
    private static void saveConfigureSelection(AlertDialog d, View[] rows, int[] ids, Register r1, Register r2, RequestSubmitter sub, View v) {
        d.dismiss();
        long[] vals = new long[2];
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == null) continue;
            for (int j = 0; j < ids.length; j++) {
                int id = ids[j];
                if (id > 0 && rows[i].findViewById(id).isSelected()) {
                    // The shift uses 1L, so the bit is built as a long rather than an int.
                    vals[i/2] = (vals[i/2] | (1L << ((i%2)*16+j)));
                }
            }
        }
        Logger.debug("AAAA", "Value0: "+vals[0]+", Value1: "+vals[1]);
        // Both registers are sent together in one batch, each with its value as a decimal string.
        DeviceApi.RegisterBatch b = new DeviceApi.RegisterBatch();
        b.add(r1.parent.number, r1.tid, Long.toString(vals[0]));
        b.add(r2.parent.number, r2.tid, Long.toString(vals[1]));
        sub.submit(b);
    }

    private static void dismissConfigureOnClick(AlertDialog d, View v) {
        d.dismiss();
    }

    /**
     * Shows one row of up to sixteen input buttons per enabled heating bar, pre-selected from bits
     * of the two registers, and submits both registers again when saved.
     */
    public static void showConfigureConnectionDialog(
        final Activity activity,
        Register r1,
        Register r2,
        final RequestSubmitter submitter)
    {
        // Position in this array is the bit index within a bar's 16-bit half of the register
        // value.
        int id1 = R.id.btn_heatingbar_in1;
        int id2 = R.id.btn_heatingbar_in2;
        int id3 = R.id.btn_heatingbar_in3;
        int id4 = R.id.btn_heatingbar_in4;
        int id5 = R.id.btn_heatingbar_in5;
        int id6 = R.id.btn_heatingbar_in6;
        int id7 = R.id.btn_heatingbar_in7;
        int id8 = R.id.btn_heatingbar_in8;
        int id9 = R.id.btn_heatingbar_in9;
        int id10 = R.id.btn_heatingbar_in10;
        int id11 = R.id.btn_heatingbar_in11;
        int id12 = R.id.btn_heatingbar_in12;
        // 0 marks input slots without a button
        int id13 = 0;
        int id14 = 0;
        int id15 = 0;
        int id16 = R.id.btn_heatingbar_in16;
        final int[] ids = { id1, id2, id3, id4, id5, id6, id7, id8, id9, id10, id11, id12, id13, id14, id15, id16 };
        
        // Each register value holds the 16 input bits of two heating bars
        long[] vals = new long[2];
        // The 0 argument is passed to parseLongValue when reading each register.
        vals[0] = r1.parseLongValue (0);
        vals[1] = r2.parseLongValue (0);
        
        final LayoutInflater inflater = activity.getLayoutInflater();
        final MaterialAlertDialogBuilder alertDialogBuilder  = new MaterialAlertDialogBuilder (
            activity,
            R.style.MyThemeOverlayAlertDialog);
        View dialogView = inflater.inflate(R.layout.wunda_dialog_multi_choice, null, false);
        alertDialogBuilder.setView (dialogView);

        // Indexed by heating bar number; a disabled bar leaves its slot null, which the save
        // handler skips.
        final View[] rows = new View[4];
        View row = null;
        LinearLayout ll_content = (LinearLayout) dialogView.findViewById (R.id.ll_content);
        for (int i = 0; i < MyApp.getApiConfig().getHeatingBarCount(); i++)
        {
            // Heating bars are looked up by consecutive device ids starting at the configured base
            // id.
            DeviceInfo info = MyApp.getApiConfig().findDevice (MyApp.getApiConfig().getHeatingBarBaseId() + i);
            if (!info.isEnabled()) {
                continue;
            }
            row = inflater.inflate(R.layout.dialog_configure_heatingbar_item, ll_content, false);
            rows[i] = row;
            TextView tv = rows[i].findViewById(R.id.txt_heatingbar_name);
            tv.setText(info.getDisplayName());
            for (int j=0; j<16; j++)
            {
                long val = vals[i/2];
                // Reads the same bit layout the save handler writes: bar i uses bit (i%2)*16+j of
                // vals[i/2].
                boolean selected = (val & (1 << (i%2)*16+j)) != 0;
                Button foo = rows[i].findViewById (ids[j]);
                // Slots whose id is 0 find no button in the row, so that bit is neither shown nor
                // changeable.
                if (foo != null)
                {
                    foo.setSelected (selected);
                    foo.setOnClickListener ((v) -> toggleButtonSelected(v));
                }
            }
            ll_content.addView (row);
            ((ViewGroup.MarginLayoutParams)row.getLayoutParams()).setMargins(16, 16, 16, 16);
        }
        final AlertDialog alertDialog = alertDialogBuilder.create();
        ((TextView)dialogView.findViewById(R.id.txt_title)).setText (R.string.txt_configure_connection_box);

        dialogView.findViewById(R.id.btn_no).setOnClickListener ((v) -> dismissConfigureOnClick (alertDialog, v));

        dialogView.findViewById(R.id.btn_yes).setOnClickListener ((v) -> saveConfigureSelection (
            alertDialog, rows, ids, r1, r2, submitter, v));

        alertDialog.show();
    }
    
    /**
     * Shows the first n options of the register as toggles, each checked when the register value
     * has the bit at the option's key set, and saves the toggles back as a bitmask.
     */
    public static void showBitSelectDialog (
            Activity activity, Register r, int n, final DataPointSender sender)
    {
        List<MultiSelectItem> list = new ArrayList<>();

        // Caps n at the number of options, so a larger n can't index past the option list.
        n = Math.min (r.getOptions().size(), n);

        for (int i=0; i<n; i++)
        {
            Register.Choice choice = (Register.Choice) r.getOptions().get(i);
            int value = r.parseIntValue (0);
            // Example: with a value of 6 and an option key of 1, 6 & (1 << 1) is 2, so the item
            // starts checked.
            list.add (new MultiSelectItem (choice.key, (value & (1 << choice.getKeyInt())) != 0, choice.label));
        }

        showMultiChoiceDialog (activity,
            r.description,
            null,
            activity.getString(R.string.cancel),
            activity.getString(R.string.action_save),
            list,
            (selected) -> {
                saveSelectionBitmask (sender, r, selected);
            }
        );
    }

    /**
     * Lists every enabled device with its name as a toggle; bit i of the register stands for the
     * device at base id + i.
     */
    public static void showDeviceChoiceDialog (
            Activity activity, Register r, final DataPointSender sender)
    {
        int sel = r.parseIntValue (0);
        List<MultiSelectItem> items = new ArrayList<>();
        for (int i=0; i<MyApp.getApiConfig().getDeviceCount(); i++)
        {
            int id = MyApp.getApiConfig().getDeviceBaseId() + i;
            DeviceInfo info = MyApp.getApiConfig().findDevice(id);
            if (!info.isEnabled()) {
                continue;
            }
            // The mask uses the loop index, not the position in items, so skipping disabled
            // devices doesn't shift the bits of later ones.
            int mask = (1 << i);
            items.add (new MultiSelectItem(Integer.toString(i),
                    (sel & mask) != 0,
                    info.findEntry("name").getDisplayValue()));
        }

        showMultiChoiceDialog (activity, r.description, null, activity.getString(R.string.cancel), activity.getString(R.string.action_save), items,
            (selected) -> {
                saveDeviceBitmask (sender, r, selected);
            }
        );
    }

    /**
     * The dialog is dismissed before the callback runs, so the callback may open another dialog.
     */
    private static void confirmNo(AlertDialog d, YesNoCallback cb, View v) {
        d.dismiss();
        if (cb != null) cb.onNegative();
    }

    private static void confirmYes(AlertDialog d, YesNoCallback cb, View v) {
        d.dismiss();
        if (cb != null) cb.onPositive();
    }

    /**
     * Run from the show listener, so the dialog window exists when its size is changed.
     */
    private static void fixYesNoDialogSize(AlertDialog d, DialogInterface i) {
        if (d != null && d.getWindow() != null) {
            d.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Convenience form using the app's localized No and Yes labels.
     */
    public static void showYesNoDialog (
        Activity activity,
        String title,
        String text,
        final YesNoCallback callback)
    {
        showYesNoDialogFull(activity, title, text,
            activity.getString(R.string.no),
            activity.getString(R.string.yes),
            callback);
    }

    private static void dismissOnClick(AlertDialog d, View v) {
        d.dismiss();
    }

    private static void fixCustomDialogSize(AlertDialog d, DialogInterface i) {
        if (d != null && d.getWindow() != null) {
            d.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Wraps a caller-built view in a titled dialog with a single OK button that only closes it.
     * The view is added as a child, so it must not already have a parent.
     */
    public static void showCustomViewDialog (Activity activity, String title, View v)
    {
        final MaterialAlertDialogBuilder alertDialogBuilder  = new MaterialAlertDialogBuilder (
            activity,
            R.style.MyThemeOverlayAlertDialog);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.wunda_dialog_custom, null, false);
        alertDialogBuilder.setView (dialogView);

        final AlertDialog alertDialog = alertDialogBuilder.create();

        ((TextView)dialogView.findViewById(R.id.txt_title)).setText (title);
        ((FrameLayout) dialogView.findViewById (R.id.ll_content)).addView (v);

        ((Button)dialogView.findViewById(R.id.btn_no)).setVisibility(View.GONE);
        Button ok = dialogView.findViewById(R.id.btn_yes);
        ok.setText(activity.getString(R.string.ok));
        // The left button was hidden above, so OK is the only way out other than cancelling.
        ok.setOnClickListener((x) -> dismissOnClick (alertDialog, x));
        alertDialog.setOnShowListener(dialog -> fixCustomDialogSize (alertDialog, dialog));
        alertDialog.show();
    }

    /**
     * Shows a non-cancelable Please Wait dialog with a progress bar, then runs the task on a new
     * thread. Texts passed to onProgress replace the message while the task runs.
     */
    public static void showProgressDialog (
        final Activity activity,
        final BackgroundTask task
    )
    {
        final MaterialAlertDialogBuilder alertDialogBuilder  = new MaterialAlertDialogBuilder (
            activity,
            R.style.MyThemeOverlayAlertDialog);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.wunda_dialog_textview, null, false);
        alertDialogBuilder.setView (dialogView);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        dialogView.findViewById(R.id.pb).setVisibility(View.VISIBLE);

        ((TextView)dialogView.findViewById(R.id.txt_title)).setText (activity.getString(R.string.app_name));
        TextView text = (TextView)dialogView.findViewById(R.id.txt_text);
        text.setText (activity.getString(R.string.PleaseWait));

        alertDialog.show();

        // Installed after show and before the thread starts, so a progress update can't arrive
        // before the text view is on screen.
        task.progressListener = (value) -> setTextOnUiThread (activity, text, value);

        new Thread(() -> {
            runInBackground(task, alertDialog, activity);
        }).start();
    }

    /**
     * Runs on the worker thread; the dialog is dismissed before the result is posted, so onSuccess
     * or onError runs once the dialog is closing.
     */
    private static void runInBackground (final BackgroundTask task, final AlertDialog alertDialog, final Activity activity) {
        try {
            task.execute();
            alertDialog.dismiss();
            activity.runOnUiThread( () -> {
                task.onSuccess();
            });
        }
        catch (Exception e) {
            alertDialog.dismiss();
            e.printStackTrace();
            activity.runOnUiThread (() -> {
                reportTaskError (task, activity, e);
            });
        }
    }

    private static void reportTaskError(BackgroundTask task, Activity activity, Exception e) {
        task.onError(activity, e);
    }

    /**
     * Builds but doesn't show a non-cancelable text dialog; the caller has to show it and later
     * dismiss it.
     */
    public static AlertDialog createTextDialog (Activity activity, String title, String content)
    {
        final MaterialAlertDialogBuilder alertDialogBuilder  = new MaterialAlertDialogBuilder (
            activity,
            R.style.MyThemeOverlayAlertDialog);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.wunda_dialog_textview, null, false);
        alertDialogBuilder.setView (dialogView);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        ((TextView)dialogView.findViewById(R.id.txt_title)).setText (title);
        ((TextView)dialogView.findViewById(R.id.txt_text)).setText (content);

        return alertDialog;
    }

    /**
     * Looping starts once the media is prepared, so the help clip repeats while the dialog is
     * open.
     */
    private static void onVideoPrepared(MediaPlayer i) {
        i.setLooping(true);
        Logger.debug("VIDEO", "setOnPreparedListener");
    }

    private static void onVideoCompleted(MediaPlayer i) {
        Logger.debug("VIDEO", "setOnCompletionListener");
    }

    /**
     * Returning false means the error isn't marked as handled, so the player then calls the
     * completion listener.
     */
    private static boolean onVideoError(MediaPlayer i, int w, int e) {
        Logger.debug("VIDEO", "onError");
        return false;
    }

    private static boolean onVideoInfo(MediaPlayer i, int w, int e) {
        Logger.debug("VIDEO", "onInfo, what: "+w+", extra: "+e);
        return false;
    }

    /**
     * Plays a raw video resource in a loop above an HTML description, inside the custom-view
     * dialog.
     */
    public static void showVideoHelpDialog (
        Activity activity, 
        String title, 
        int videoResId,
        int descriptionTextResId)
    {
        LayoutInflater layoutInflater = LayoutInflater.from (activity);
        View alertView = layoutInflater.inflate (R.layout.wunda_info_dialogbox,null);
        VideoView videoView = alertView.findViewById (R.id.videoView);
        // The android.resource URI addresses the raw resource by package name and numeric id.
        Uri uri=Uri.parse("android.resource://"+activity.getPackageName()+"/raw/"+videoResId);
        videoView.setVideoURI (uri);
        videoView.setOnPreparedListener((i) -> onVideoPrepared (i));
        videoView.setOnCompletionListener ((i) -> onVideoCompleted (i));
        videoView.setOnErrorListener((i, w, e) -> onVideoError (i, w, e));
        videoView.setOnInfoListener((i, w, e) -> onVideoInfo (i, w, e));
        // Started before the dialog is shown; playback begins once the view is attached and the
        // media is ready.
        videoView.start();

        ((TextView) alertView.findViewById(R.id.txt_helptext)).setText (Html.fromHtml(activity.getString(descriptionTextResId)));

        showCustomViewDialog (activity, title, alertView);
    }

    /**
     * An empty left label hides the No button, leaving only OK and no callback.
     */
    public static void showMessageBox (Activity activity, String header, String message)
    {
        showYesNoDialogFull (
            activity,
            header,
            message,
            "",
                activity.getString(R.string.ok),
            null);
    }


    /**
     * Lets worker threads update a text view by posting the change to the UI thread.
     */
    private static void setTextOnUiThread (final Activity a, final TextView textView, final String value)
    {
        a.runOnUiThread (() -> {
            setTextView (textView, value);
        });
    }

    private static void setTextView (TextView textView, String value)
    {
        textView.setText (value);
    }

    /**
     * Same single-OK form as showMessageBox, kept private for the UI-thread helper below.
     */
    private static void showMessageDialog (Activity activity, String title, String message)
    {
        showYesNoDialogFull (
            activity,
            title,
            message,
            "",
                activity.getString(R.string.ok),
            null);
    }

    /**
     * A null activity makes this a no-op; otherwise the dialog is built on the UI thread, so any
     * thread may call it.
     */
    public static void showMessageOnUiThread (final Activity a, final String title, final String text)
    {
        if (a != null) {
            a.runOnUiThread (() -> {
                showMessageDialog (a, title, text);
            });
        }
    }

    /**
     * Uses the app name as the title; a null activity shows nothing.
     */
    public static void showAppMessage (final Activity a, final String text)
    {
        if (a != null) {
            showMessageOnUiThread (a, a.getString(R.string.app_name), text);
        }
    }

    /**
     * Chooses between the caller's handler and the default error dialog; callers run it on the UI
     * thread.
     */
    public static void reportError (ErrorHandler h, final Activity a, final Exception e)
    {
        if (h != null) {
            h.onError (a, e);
        }
        else {
            showErrorOnUiThread (a, e);
        }
    }

    /**
     * A null completion is allowed and simply does nothing.
     */
    public static void runCompletion (final CompletionAction completion)
    {
        if (completion != null) completion.onDone();
    }

    /**
     * An ApiException supplies its own localized text; any other exception shows its
     * getLocalizedMessage, which may be null.
     */
    private static void showErrorDialog (Exception e, Activity activity)
    {
        String s = e.getLocalizedMessage();
        if (e instanceof ApiException)
        {
            s = ((ApiException)e).localize (activity);
        }
        showYesNoDialogFull (
            activity,
                activity.getString(R.string.app_name),
            s,
            "",
                activity.getString(R.string.ok),
            null);
    }

    /**
     * A null activity drops the error silently, since there is nowhere to attach the dialog.
     */
    public static void showErrorOnUiThread (final Activity a, final Exception e)
    {
        if (a != null) {
            a.runOnUiThread (() -> {
                showErrorDialog (e, a);
            });
        }
    }

    /**
     * Same as showLoadingDialogWithError but errors go to the default error dialog.
     */
    public static void showLoadingDialog (
        final Activity activity,
        final ThrowingAction cbThrowAction,
        final CompletionAction completion)
    {
        showLoadingDialogWithError (activity, cbThrowAction, completion, null);
    }

    /**
     * Shows a non-cancelable Please Wait dialog and runs the action on a new thread through
     * runWithProgress, which dismisses it and posts completion or error to the UI thread.
     */
    public static void showLoadingDialogWithError (
            final Activity activity,
            final ThrowingAction cbThrowAction,
            final CompletionAction completion,
            ErrorHandler errorHandler)
    {
        final MaterialAlertDialogBuilder alertDialogBuilder  = new MaterialAlertDialogBuilder (
            activity,
            R.style.MyThemeOverlayAlertDialog);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.wunda_dialog_textview, null, false);
        alertDialogBuilder.setView (dialogView);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        dialogView.findViewById(R.id.pb).setVisibility(View.VISIBLE);

        ((TextView)dialogView.findViewById(R.id.txt_title)).setText (activity.getString(R.string.app_name));
        TextView txtText = dialogView.findViewById(R.id.txt_text);
        txtText.setText (activity.getString(R.string.PleaseWait));

        alertDialog.show();

        Thread thread = new Thread(() -> runWithProgress(cbThrowAction, alertDialog, activity, completion, errorHandler));
        thread.start();
    }

    /**
     * Allows the edit only when the register grants write or execute at the current access level.
     * A missing API config counts as no privilege, and any refusal shows a toast before false is
     * returned.
     */
    public static boolean checkWritePrivilege (Context context, Register r)
    {
        boolean result = false;

        if (MyApp.getApiConfig() != null) {
            result = r.buildPrivilege(MyApp.getApiConfig().getAccessLevel()) == AccessMode.write
                    || r.buildPrivilege(MyApp.getApiConfig().getAccessLevel()) == AccessMode.execute;
        }

        if (!result)
        {
            showToast (
                    context,
                    context.getString(R.string.no_privileges));
        }

        return result;
    }

    /**
     * Passes when the access level is at or above root's level; otherwise a toast is shown and
     * false returned.
     */
    public static boolean checkRootPrivilege (Context context)
    {
        boolean result = false;

        if (MyApp.getApiConfig() != null) {
            result = MyApp.getApiConfig().getAccessLevel().getLevel() >= UserPrivilege.root.getLevel();
        }

        if (!result)
        {
            showToast (
                context,
                context.getString(R.string.no_privileges));
        }

        return result;
    }

    /**
     * Same check as checkRootPrivilege, with admin's level as the threshold.
     */
    public static boolean checkAdminPrivilege (Context context)
    {
        boolean result = false;

        if (MyApp.getApiConfig() != null) {
            result = MyApp.getApiConfig().getAccessLevel().getLevel() >= UserPrivilege.admin.getLevel();
        }

        if (!result)
        {
            showToast (
                    context,
                    context.getString(R.string.no_privileges));
        }

        return result;
    }

    /**
     * The activity is there and not closing, so a dialog can be attached to it.
     */
    public static boolean canShowDialog (Activity activity)
    {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Short toast; Toast must be created on a thread with a Looper, so callers use the UI thread.
     */
    public static void showToast (Context context, String text)
    {
        Toast.makeText (context, text, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * The chosen item's id, which is the option key, becomes the register's new value.
     */
    private static void saveSelectedValue (DataPointSender sender, Register r, MultiSelectItem item)
    {
        sender.sendDataPoint (r.parent.number, r.tid, item.id);
    }

    /**
     * Offers the register's options as radio items; the one whose key matches the current value
     * starts checked, and saving sends the chosen key.
     */
    public static void showSingleDeviceChoice (Activity activity, Register r, final DataPointSender sender)
    {
        List<DialogUtils2.MultiSelectItem> items = new ArrayList<>();
        for (int i=0; i<r.getOptions().size(); i++) {
            Register.Choice choice = (Register.Choice) r.getOptions().get(i);
            // An option is pre-checked when its key equals the register's unescaped raw value.
            items.add (new MultiSelectItem (choice.key, choice.key.equals(StringUtils.unescape(r.getRawValue())), choice.label));
        }
        DialogUtils2.showSingleChoiceDialog (
                activity,
                r.description,
                null,
                activity.getString(R.string.cancel),
                activity.getString(R.string.action_save),
                items,
                selected -> saveSelectedValue (sender, r, selected));
    }

    // The shifted bit is taken as an unsigned 32-bit value
    private static void saveSelectionBitmask (final DataPointSender sender, Register r, List<MultiSelectItem> items)
    {
        // Example: checked items with ids 0 and 3 give 1 | 8, so "9" is sent.
        long result = 0;
        for (int i=0; i<items.size(); i++)
        {
            // Items whose id isn't a number would make parseInt throw, so ids here must be bit
            // numbers.
            if (items.get(i).checked)
            {
                int n = Integer.parseInt(items.get(i).id);
                result |= (1 << n) & 0xffffffffL;
            }
        }

        sender.sendDataPoint (r.parent.number, r.tid, Long.toString (result));
    }

    /**
     * Works like saveSelectionBitmask but with device index ids, giving bit i for the device at
     * base id + i.
     */
    private static void saveDeviceBitmask (final DataPointSender sender, Register forRegister, List<MultiSelectItem> items)
    {
        long result = 0;
        for (int i=0; i<items.size(); i++)
        {
            if (items.get(i).checked)
            {
                // Example: devices 0 and 2 checked give 1 | 4, so "5" is sent.
                result |= (1 << Integer.parseInt (items.get(i).id)) & 0xffffffffL;
            }
        }

        sender.sendDataPoint (forRegister.parent.number, forRegister.tid, Long.toString (result));
    }

    /**
     * Lets the user pick a temperature within the register's range on a temperature selector,
     * tinted by register type, and sends it formatted to one decimal.
     */
    public static void showTemperatureDialog (
            Activity activity,
            Register reg,
            final DataPointSender sender)
    {
        final DecimalFormat df = new DecimalFormat("0.0");
        final LayoutInflater inflater = activity.getLayoutInflater();

        final MaterialAlertDialogBuilder alertDialogBuilder  = new MaterialAlertDialogBuilder (
                activity,
                R.style.MyThemeOverlayAlertDialog);

        // Opaque black stays the tint for registers other than t_lo, t_norm and t_hi.
        int color = 0xFF000000;
        View dialogView = inflater.inflate(R.layout.wunda_dialog_settemp, null, false);
        alertDialogBuilder.setView (dialogView);

        final AlertDialog alertDialog = alertDialogBuilder.create();

        final WundaSelectTempView tsv = (WundaSelectTempView) dialogView.findViewById(R.id.tv_selecttemp);
        ((TextView)dialogView.findViewById(R.id.txt_title)).setText (reg.description);

        tsv.setOffActive(false);
        tsv.setMode(1);
        // Range and start value come from the register, with 0.0, 40.0 and 20.0 as the arguments
        // given to its parse calls.
        tsv.setRange (reg.parseValueMin(0.0f), reg.parseValueMax(40.0f));
        tsv.setValue (reg.parseFloatValue(20.0f));

        if (reg.tid.equals ("t_lo")) {
            color = activity.getResources().getColor(R.color.bero_temp_o_lo);
        }
        else if (reg.tid.equals ("t_norm")) {
            color = activity.getResources().getColor(R.color.bero_temp_o_norm);
        }
        else if (reg.tid.equals ("t_hi")) {
            color = activity.getResources().getColor(R.color.bero_temp_o_hi);
        }

        // The same tint is given four times, so every part of the selector has one color.
        tsv.setColors (new int[] { color, color, color, color});
        
        ((Button)dialogView.findViewById(R.id.btn_no)).setText(R.string.cancel);
        dialogView.findViewById(R.id.btn_no).setOnClickListener((v) -> dismissTemperature (alertDialog, v));

        ((Button)dialogView.findViewById(R.id.btn_yes)).setText(R.string.action_save);
        dialogView.findViewById(R.id.btn_yes).setOnClickListener((v) -> saveTemperature (alertDialog, sender, reg, df, tsv, v));

        alertDialog.show();
    }

    private static void dismissTemperature(AlertDialog d, View v) {
        d.dismiss();
    }

    /**
     * DecimalFormat follows the default locale, so the comma replacement keeps the sent value
     * dot-decimal; for example 21.5 may format as "21,5" and is sent as "21.5".
     */
    private static void saveTemperature(AlertDialog d, DataPointSender sender, Register reg, DecimalFormat df, WundaSelectTempView tsv, View v) {
        d.dismiss();
        sender.sendDataPoint (reg.parent.number, reg.tid, df.format (tsv.getValue()).replace(",", "."));
    }

    /**
     * Text-entry dialog prefilled with oldValue; the positive button hands the edited text to the
     * callback, which must not be null.
     */
    public static void showEditTextDialog(
        Activity activity,
        String title,
        String message,
        String oldValue,
        String negativeText,
        String positiveText,
        final TextInputCallback callback)
    {
        final MaterialAlertDialogBuilder alertDialogBuilder  = new MaterialAlertDialogBuilder (
            activity,
            R.style.MyThemeOverlayAlertDialog);

        View dialogView = activity.getLayoutInflater().inflate(R.layout.wunda_dialog_edittext, null, false);
        alertDialogBuilder.setView (dialogView);

        final AlertDialog alertDialog = alertDialogBuilder.create();

        ((TextView) dialogView.findViewById(R.id.txt_title)).setText (title);
        ((TextView) dialogView.findViewById(R.id.txt_text)).setText (message);

        final EditText editText = dialogView.findViewById(R.id.et_edittext);
        editText.setText(oldValue);

        ((Button)dialogView.findViewById(R.id.btn_no)).setText(negativeText);
        dialogView.findViewById(R.id.btn_no).setOnClickListener((v) -> dismissEditText (alertDialog, v));

        ((Button)dialogView.findViewById(R.id.btn_yes)).setText(positiveText);
        dialogView.findViewById(R.id.btn_yes).setOnClickListener((v) -> confirmEditText (alertDialog, callback, editText, v));

        alertDialog.setOnShowListener(dialog -> fixEditDialogSize (alertDialog, dialog));

        alertDialog.show();
    }

    private static void dismissEditText(AlertDialog d, View v) {
        d.dismiss();
    }

    /**
     * Reads the text after dismissing, which still works because the field keeps its content.
     */
    private static void confirmEditText(AlertDialog d, TextInputCallback cb, EditText editText, View v) {
        d.dismiss();
        cb.onText (editText.getEditableText().toString());
    }

    private static void fixEditDialogSize(AlertDialog d, DialogInterface i) {
        if(d != null && d.getWindow() != null)
        {
            d.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static void dismissHelpOnClick(AlertDialog d, View v) {
        d.dismiss();
    }

    /**
     * Dismisses first, then opens the help target for this URL through HelpLinks.
     */
    private static void openMoreHelp(AlertDialog d, Activity activity, String helpUrl, View v) {
        d.dismiss();
        HelpLinks.openHelp(activity, helpUrl);
    }

    private static void fixHelpDialogSize(AlertDialog d, DialogInterface i) {
        if(d != null && d.getWindow() != null)
        {
            d.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Help dialog with title, text and optional image; a null helpUrl hides the More Help link and
     * an image id of 0 hides the image.
     */
    public static void showHelpDialog (
            Activity activity,
            String title,
            int imageResourceId,
            String text,
            String helpUrl)
    {
        final MaterialAlertDialogBuilder alertDialogBuilder  = new MaterialAlertDialogBuilder (
            activity,
            R.style.MyThemeOverlayAlertDialog);

        View dialogView = activity.getLayoutInflater().inflate(R.layout.wunda_dialog_help, null, false);
        alertDialogBuilder.setView (dialogView);

        final AlertDialog alertDialog = alertDialogBuilder.create();

        TextView tv = dialogView.findViewById(R.id.txt_title);
        tv.setText (title);
        ((TextView)dialogView.findViewById(R.id.txt_text)).setText (text);

        if (helpUrl != null)
        {
            dialogView.findViewById(R.id.more_help).setOnClickListener((v) -> openMoreHelp (alertDialog, activity, helpUrl, v));
        }
        else {
            dialogView.findViewById(R.id.more_help).setVisibility(View.GONE);
        }

        ImageView view1 = (ImageView) dialogView.findViewById(R.id.img_image);
        // Resource id 0 is used as the marker for no image.
        view1.setVisibility(imageResourceId == 0 ? View.GONE : View.VISIBLE);

        if(imageResourceId != 0)
            view1.setImageResource(imageResourceId);

        Button ok = (Button)dialogView.findViewById(R.id.btn_ok);
        ok.setText(activity.getString(R.string.ok));
        ok.setOnClickListener((v)-> dismissHelpOnClick (alertDialog, v));

        alertDialog.setOnShowListener(dialog -> fixHelpDialogSize (alertDialog, dialog));

        alertDialog.show();
    }

    /**
     * Passes 0 as the image id, which hides the image view.
     */
    public static void showHelpDialogNoImage (
            Activity activity,
            String title, String text,
            String helpUrl)
    {
        showHelpDialog(activity, title, 0, text, helpUrl);
    }

    private static void dismissHtmlHelpOnClick(AlertDialog d, View v) {
        d.dismiss();
    }

    /**
     * Opens the question page for the given key after closing the dialog.
     */
    private static void openHelpResource(AlertDialog d, Activity activity, int resourceId, View v) {
        d.dismiss();
        HelpLinks.openQuestionPage(activity, resourceId);
    }

    private static void fixHtmlHelpDialogSize(AlertDialog d, DialogInterface i) {
        if(d != null && d.getWindow() != null)
        {
            d.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Help dialog showing HTML text with a caller-chosen OK label; the More Help link always stays
     * visible and opens the question page for questionkey.
     */
    public static void showHtmlHelpDialog (
            Activity activity,
            String title,
            String htmlFormatedText,
            String okText,
            int questionkey
    )
    {
        final MaterialAlertDialogBuilder alertDialogBuilder  = new MaterialAlertDialogBuilder (
                activity,
                R.style.MyThemeOverlayAlertDialog);

        View dialogView = activity.getLayoutInflater().inflate(R.layout.wunda_dialog_help, null, false);
        alertDialogBuilder.setView (dialogView);

        final AlertDialog alertDialog = alertDialogBuilder.create();

        TextView tv = dialogView.findViewById(R.id.txt_title);
        tv.setText (title);
        ((TextView)dialogView.findViewById(R.id.txt_text)).setText (Html.fromHtml(htmlFormatedText));

        dialogView.findViewById(R.id.more_help).setOnClickListener((v) -> openHelpResource (alertDialog, activity, questionkey, v));

        ImageView view1 = (ImageView) dialogView.findViewById(R.id.img_image);
        // This variant never shows an image.
        view1.setVisibility(View.GONE);

        Button ok = (Button)dialogView.findViewById(R.id.btn_ok);
        ok.setText(okText);
        ok.setOnClickListener((v)-> dismissHtmlHelpOnClick (alertDialog, v));

        alertDialog.setOnShowListener(dialog -> fixHtmlHelpDialogSize (alertDialog, dialog));

        alertDialog.show();
    }

}
