/*
 * Runs on the executor and calls onCanceled while holding the owner's lock, so cancel() blocks
 * until the callback returns; a listener already cleared is skipped.
 */
package app.tasks;

final class CancellationRunnable implements Runnable {
    final CancellationListener2 owner;

    CancellationRunnable(CancellationListener2 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        synchronized (CancellationListener2.getLock(owner)) {
            if (CancellationListener2.getListener(owner) != null) {
                CancellationListener2.getListener(owner).onCanceled();
            }
        }
    }
}
