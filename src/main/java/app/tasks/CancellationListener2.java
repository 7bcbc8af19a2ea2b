/*
 * Forwards the cancellation of a task to a CancellationListener on the given executor. dispatch
 * reacts only to canceled tasks and posts a CancellationRunnable; cancel clears the listener under
 * lock, so a runnable still queued finds it null and does nothing. The static getters let that
 * runnable share the same lock and listener.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class CancellationListener2 implements CompleteListener {
    private final Object lock = new Object();
    private final Executor executor;
    private CancellationListener listener;

    public CancellationListener2(Executor executor, CancellationListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    static CancellationListener getListener(CancellationListener2 owner) {
        return owner.listener;
    }

    static Object getLock(CancellationListener2 owner) {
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
        if (!task.isCanceled()) {
            return;
        }
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new CancellationRunnable(this));
    }
}
