/*
 * Holds an activity and an exception and, when run, hands both to DialogUtils2.reportError with a
 * null first argument.
 */
package app.dialog;

import android.app.Activity;

public final class ShowErrorRunnable implements Runnable {
    public final Activity activity;
    public final Exception error;

    public ShowErrorRunnable(DialogUtils2.ErrorHandler errorHandler, Activity activity, Exception error) {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        DialogUtils2.reportError(null, this.activity, this.error);
    }
}
