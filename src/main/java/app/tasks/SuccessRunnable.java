/*
 * Calls onComplete with the task on the owner's listener under the owner's lock, so it cannot
 * overlap cancel() clearing that listener; a cleared listener is skipped.
 */
package app.tasks;

final class SuccessRunnable implements Runnable {
    final SuccessListener2 owner;
    final Task task;

    SuccessRunnable(SuccessListener2 owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (SuccessListener2.getLock(owner)) {
            if (SuccessListener2.getListener(owner) != null) {
                SuccessListener2.getListener(owner).onComplete(task);
            }
        }
    }
}
