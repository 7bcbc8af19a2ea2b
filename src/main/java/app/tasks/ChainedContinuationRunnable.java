/*
 * Runs the continuation on an executor thread and chains the Task it returns into the owner's
 * completion source; any Exception thrown by the continuation ends the chain as a failure.
 */
package app.tasks;

import com.google.android.gms.tasks.RuntimeExecutionException;

import java.util.concurrent.Executor;

final class ChainedContinuationRunnable implements Runnable {
    final ChainedContinuationDispatcher owner;
    final Task task;

    ChainedContinuationRunnable(ChainedContinuationDispatcher owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        Task then;
        try {
            then = (Task) ChainedContinuationDispatcher.getContinuation(owner).then(task);
        } catch (RuntimeExecutionException e) {
            // Report the wrapped exception when there is one
            if (e.getCause() instanceof Exception) {
                ChainedContinuationDispatcher.getCompletionSource(owner).setException((Exception) e.getCause());
            } else {
                ChainedContinuationDispatcher.getCompletionSource(owner).setException(e);
            }
            return;
        } catch (Exception e) {
            ChainedContinuationDispatcher.getCompletionSource(owner).setException(e);
            return;
        }
        if (then == null) {
            // A null task cannot be chained, so the completion source fails with a
            // NullPointerException through onFailure.
            owner.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }
        // Forward the outcome of the returned task to the owner
        Executor executor = TaskExecutors.LISTENER_EXECUTOR;
        // Each outcome reaches the owner's onSuccess, onFailure or onCanceled, which settle the
        // completion source on the listener executor.
        then.addOnSuccessListener(executor, owner);
        then.addOnFailureListener(executor, owner);
        then.addOnCanceledListener(executor, owner);
    }
}
