/*
 * Holds the activity and the message TextView that a running task may update;
 * DialogUtils.runWithProgress attaches one to each task.
 */
package app.dialog;

import android.app.Activity;
import android.widget.TextView;

public final class ProgressHolder implements DialogUtils.TaskCallback.ProgressTarget {
    public final Activity activity;
    public final TextView textView;

    public ProgressHolder(Activity activity, TextView textView) {
        this.activity = activity;
        this.textView = textView;
    }
}
