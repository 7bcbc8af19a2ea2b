/*
 * Runnable that captures an action, an AlertDialog, an activity and a completion callback, and
 * passes them to DialogUtils2.runWithProgress when run, with null as the last argument.
 */
package app.dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

public final class DialogRunnable implements Runnable {
    public final DialogUtils2.ThrowingAction owner;
    public final AlertDialog builder;
    public final Activity activity;
    public final DialogUtils2.CompletionAction listener;

    public DialogRunnable(DialogUtils2.ThrowingAction owner, AlertDialog builder, Activity activity, DialogUtils2.CompletionAction listener, DialogUtils2.ErrorHandler option) {
        this.owner = owner;
        this.builder = builder;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Each run repeats the same call with the same captured objects.
        DialogUtils2.runWithProgress(this.owner, this.builder, this.activity, this.listener, null);
    }
}
