/*
 * Passes each task it receives, whatever its outcome, to a SuccessListener's onComplete on the
 * given executor. cancel clears the listener under lock, and both dispatch and SuccessRunnable
 * skip a listener that has been cleared.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class SuccessListener2 implements CompleteListener {
    private final Object lock = new Object();
    private final Executor executor;
    private SuccessListener listener;

    public SuccessListener2(Executor executor, SuccessListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    static SuccessListener getListener(SuccessListener2 owner) {
        return owner.listener;
    }

    static Object getLock(SuccessListener2 owner) {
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
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new SuccessRunnable(this, task));
    }
}
