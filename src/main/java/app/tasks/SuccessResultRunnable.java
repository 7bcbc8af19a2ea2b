/*
 * Hands task.getResult() to the listener held by owner while holding owner's lock, and does
 * nothing if that listener has been cleared.
 */
package app.tasks;

final class SuccessResultRunnable implements Runnable {
    final ValueSuccessListener owner;
    final Task task;

    SuccessResultRunnable(ValueSuccessListener owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (ValueSuccessListener.getLock(owner)) {
            if (ValueSuccessListener.getListener(owner) != null) {
                ValueSuccessListener.getListener(owner).onSuccess(task.getResult());
            }
        }
    }
}
