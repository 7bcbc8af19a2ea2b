/*
 * Calls onFailure with the task's exception while holding the owner's lock, after rechecking that
 * the listener is set; checkNotNull throws NullPointerException if the task carries no exception.
 */
package app.tasks;

import com.google.android.gms.common.internal.Preconditions;

final class FailureRunnable implements Runnable {
    final FailureListener2 owner;
    final Task task;

    FailureRunnable(FailureListener2 owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (FailureListener2.getLock(owner)) {
            if (FailureListener2.getListener(owner) != null) {
                FailureListener2.getListener(owner).onFailure((Exception) Preconditions.checkNotNull(task.getException()));
            }
        }
    }
}
