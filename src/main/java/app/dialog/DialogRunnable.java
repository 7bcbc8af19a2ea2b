package app.dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * Defers the progress dialog display to TaskRunner so it can be posted, for example onto the UI
 * thread. The option argument is accepted but not stored.
 */
public final class DialogRunnable implements Runnable {
    public final TaskRunner.TaskListener owner;
    public final AlertDialog builder;
    public final Activity activity;
    public final TaskRunner.TaskObserver listener;

    public DialogRunnable(TaskRunner.TaskListener owner, AlertDialog builder, Activity activity, TaskRunner.TaskObserver listener, TaskRunner.TaskOption option) {
        this.owner = owner;
        this.builder = builder;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public final void run() {
        TaskRunner.showProgressDialog(this.owner, this.builder, this.activity, this.listener, null);
    }
}
