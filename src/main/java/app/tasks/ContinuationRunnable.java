/*
 * Applies the continuation to the finished task and settles the completion source with its return
 * value, its exception or a cancellation.
 */
package app.tasks;

import com.google.android.gms.tasks.RuntimeExecutionException;

final class ContinuationRunnable implements Runnable {
    final ContinuationDispatcher listener;
    final Task task;

    ContinuationRunnable(ContinuationDispatcher listener, Task task) {
        this.listener = listener;
        this.task = task;
    }

    @Override
    public final void run() {
        Object result;
        // A canceled task skips the continuation entirely and cancels the source instead.
        if (task.isCanceled()) {
            ContinuationDispatcher.getCompletionSource(listener).setCanceled();
            return;
        }
        try {
            result = ContinuationDispatcher.getContinuation(listener).then(task);
        } catch (RuntimeExecutionException e) {
            // Report the wrapped exception when there is one
            if (e.getCause() instanceof Exception) {
                ContinuationDispatcher.getCompletionSource(listener).setException((Exception) e.getCause());
            } else {
                ContinuationDispatcher.getCompletionSource(listener).setException(e);
            }
            return;
        } catch (Exception e) {
            ContinuationDispatcher.getCompletionSource(listener).setException(e);
            return;
        }
        // Any return value, null included, goes to setResult.
        ContinuationDispatcher.getCompletionSource(listener).setResult(result);
    }
}
