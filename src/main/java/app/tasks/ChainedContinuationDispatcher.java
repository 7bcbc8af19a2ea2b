/*
 * Links a continuation that returns a Task to a TaskCompletionSource. dispatch posts a
 * ChainedContinuationRunnable on the executor; that runnable runs the continuation and registers
 * this object as success, failure and cancel listener on the returned task, so the three callbacks
 * here copy that task's outcome into completionSource.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class ChainedContinuationDispatcher implements ResultListener, FailureListener, CancellationListener, CompleteListener {
    private final Executor executor;
    private final Continuation continuation;
    private final TaskCompletionSource completionSource;

    public ChainedContinuationDispatcher(Executor executor, Continuation continuation, TaskCompletionSource completionSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.completionSource = completionSource;
    }

    static Continuation getContinuation(ChainedContinuationDispatcher listener) {
        return listener.continuation;
    }

    static TaskCompletionSource getCompletionSource(ChainedContinuationDispatcher listener) {
        return listener.completionSource;
    }

    @Override
    public final void onSuccess(Object result) {
        completionSource.setResult(result);
    }

    @Override
    public final void onFailure(Exception e) {
        completionSource.setException(e);
    }

    /**
     * This registration cannot be withdrawn; calling cancel always throws.
     */
    @Override
    public final void cancel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onCanceled() {
        completionSource.setCanceled();
    }

    /**
     * Posted for every task it receives, whatever that task's outcome.
     */
    @Override
    public final void dispatch(Task task) {
        executor.execute(new ChainedContinuationRunnable(this, task));
    }
}
