package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.teldevio.android.app.api.ApiException;
import com.wundasmart.app.R;

public abstract class DialogUtils {


    /**
     * interface zur komfortablen Verarbeitung von "yes-/no-" Aktionen bei Dialognutzung
     */
    public static interface YesNoListener {
        void onYes();
        void onNo();
    }

    /**
     * Helfermethode zum Anzeigen eines ja/nein Bestätigungsdialoges
     * @param ctx der "kontext" - meist aktuelle Activity/Fragment
     * @param title Überschrift des Dialoges
     * @param msg der Dialogtext
     * @param yesno Registrar eines consumers für die jeweilige Aktion
     */
    public static void showConfirm(Activity ctx, String title, String msg, final YesNoListener yesno) {
        // The no button is passed before yes, following the showYesNoDialog parameter order.
        showYesNoDialog(ctx, title, msg, ctx.getString(R.string.no), ctx.getString(R.string.yes), yesno);
    }

    /**
     * private interne Methode zur wrapSize eines Dialoges
     */
    private static void wrapDialogSize(AlertDialog dlg, DialogInterface dialog) {
        if (dlg != null && dlg.getWindow() != null)
            dlg.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * empfehlenswerte (shortcut) Methode zur Angeige von Errorperlen via Dialog
     * allgemeingültig für die Stylekomponenten Dialog über die ganze App hinweg
     */
    public static void showError(final Activity ctx, final Exception msg) {
        if (ctx == null)
            return;
        // Callable from worker threads; a null activity means there is nothing to show the error
        // on.
        ctx.runOnUiThread(() -> showErrorDialog(msg, ctx));
    }

    private static void showErrorDialog(final Exception ex, final Activity ctx) {
        String errorMessage = ex.getLocalizedMessage();
        if (ex instanceof ApiException)
            errorMessage = ((ApiException)ex).localize(ctx);
        // The empty "no" label hides that button, leaving a single OK button and no listener.
        DialogUtils.showYesNoDialog(ctx, ctx.getString(R.string.app_name), errorMessage, "", ctx.getString(R.string.ok), null);
    }

    /**
     * Runs on the worker thread. The progress dialog is dismissed on both success and failure
     * before the matching callback is posted to the UI thread.
     */
    private static void runTask(TaskCallback task, AlertDialog dlg, final Activity ctx) {
        try {
            task.execute();
            dlg.dismiss();
            ctx.runOnUiThread(() -> task.onSuccess());
        } catch (Exception e) {
            dlg.dismiss();
            e.printStackTrace();
            ctx.runOnUiThread(() -> notifyError(task, ctx, e));
        }
    }

    private static void notifyError(final TaskCallback task, Activity ctx, Exception msg) {
        task.onError(ctx, msg);
    }

    /**
     * Opens a non-cancelable progress dialog, because the task cannot be aborted, then runs the
     * task on a new thread. Exceptions thrown by execute are routed to onError.
     */
    public static void runWithProgress(Activity ctx, String message, TaskCallback task) {
        AlertDialog.Builder bdlg = new AlertDialog.Builder(ctx);
        View dlg = ctx.getLayoutInflater().inflate(R.layout.standard_dialog_textview, null, false);
        bdlg.setView(dlg);

        // open dialog waiting while our task running
        final AlertDialog showingDialog = bdlg.create();
        showingDialog.setCanceledOnTouchOutside(false);
        showingDialog.setCancelable(false);

        // init dialog control
        dlg.findViewById(R.id.pb).setVisibility(View.VISIBLE);
        TextView txtTitle = dlg.findViewById(R.id.txt_title);
        txtTitle.setText(ctx.getString(R.string.app_name));
        TextView txtText = dlg.findViewById(R.id.txt_text);
        txtText.setText(message);

        showingDialog.show();

        // Assigned after show and before the thread starts, so execute already sees the target.
        task.progressTarget = new ProgressHolder(ctx, txtText);

        //===== start new action in new thread
        new Thread(() -> runTask(task, showingDialog, ctx)).start();
    }

    /**
     * erzeugt einen Dialog allgemeiner Art mit Ja/Nein Buttons.
     * Setzt man den entsprechenden Parameter auf "" werden die Buttons unterdrückt.
     * @param ctx der "kontext" - meist aktuelle Activity/Fragment
     * @param title Überschrift des Dialoges
     * @param message der Dialogtext
     * @param no Beschriftung am Nein Button - "" für nicht anzeigen.
     * @param yes Beschriftung des Ja Buttons - "" für nicht anzeigen.
     * @param notify Registrar eines consumers für die jeweilige Aktion
     */
    public static void showYesNoDialog(Activity ctx, String title, String message, String no, String yes, final YesNoListener notify) {
        AlertDialog.Builder bdlg = new AlertDialog.Builder(ctx);
        View dlg = ctx.getLayoutInflater().inflate(R.layout.standard_dialog_yes_no, null, false);
        bdlg.setView(dlg);

        final AlertDialog showingDialog = bdlg.create();

        // init dialog control
        TextView txtTitle = dlg.findViewById(R.id.txt_title);
        txtTitle.setText(title);
        TextView txtText = dlg.findViewById(R.id.txt_text);
        txtText.setText(message);
        Button btnNo = dlg.findViewById(R.id.btn_no);
        // An empty label hides the button; a null label throws here.
        btnNo.setVisibility(no.isEmpty() ? View.GONE : View.VISIBLE);
        btnNo.setText(no);
        btnNo.setOnClickListener(view -> onNoClick(showingDialog, notify, view));
        Button btnYes = dlg.findViewById(R.id.btn_yes);
        btnYes.setVisibility(yes.isEmpty() ? View.GONE : View.VISIBLE);
        btnYes.setText(yes);
        btnYes.setOnClickListener(view -> onYesClick(showingDialog, notify, view));

        // Resizes to wrap content only once the window exists after show.
        showingDialog.setOnShowListener(dialogInterface -> wrapDialogSize(showingDialog, dialogInterface));

        showingDialog.show();
    }

    /**
     * private Klickhelfer des generellen Verwendungsdialoges
     */
    private static void onNoClick(AlertDialog dialog, YesNoListener listener, View view) {
        // Dismisses before notifying, so a listener may open another dialog right away.
        dialog.dismiss();
        if (listener != null)
            listener.onNo();
    }

    /**
     * private Klickhelfer des generellen Verwendungsdialoges
     */
    private static void onYesClick(AlertDialog dialog, YesNoListener listener, View view) {
        dialog.dismiss();
        if (listener != null)
            listener.onYes();
    }

    public abstract static class TaskCallback {
        interface ProgressTarget {
        }

        TaskCallback.ProgressTarget progressTarget = null;

        public abstract void execute() throws Exception;

        public void onSuccess() {
        }

        /**
         * By default the error is shown as a dialog on the caller; a null caller shows nothing.
         */
        public void onError(Activity caller, Exception e) {
            DialogUtils.showError(caller, e);
        }
    }

}
