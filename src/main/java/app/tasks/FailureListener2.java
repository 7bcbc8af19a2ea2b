/*
 * Delivers a task's exception to a FailureListener on the given executor. dispatch ignores
 * successful and canceled tasks, checks under lock that the listener has not been cleared, and
 * posts a FailureRunnable; cancel nulls the listener under the same lock, so runnables still
 * queued then skip the call.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class FailureListener2 implements CompleteListener {
    private final Object lock = new Object();
    private final Executor executor;
    private FailureListener listener;

    public FailureListener2(Executor executor, FailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    static FailureListener getListener(FailureListener2 owner) {
        return owner.listener;
    }

    static Object getLock(FailureListener2 owner) {
        return owner.lock;
    }

    @Override
    public final void cancel() {
        synchronized (lock) {
            listener = null;
        }
    }

    @Override
    public final void dispatch(Task task) {
        // Only tasks that failed, not succeeded or canceled, reach the listener
        if (!task.isSuccessful() && !task.isCanceled()) {
            synchronized (lock) {
                if (listener == null) {
                    return;
                }
            }
            // The listener can still be cleared before this runs, so FailureRunnable checks it
            // again.
            executor.execute(new FailureRunnable(this, task));
        }
    }
}
