/*
 * Runs a continuation whose plain return value completes a TaskCompletionSource. dispatch posts a
 * ContinuationRunnable on the executor for each task it is given, and the static getters let that
 * runnable reach the private continuation and source. cancel throws, so this listener cannot be
 * detached.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class ContinuationDispatcher implements CompleteListener {
    private final Executor executor;
    private final Continuation continuation;
    private final TaskCompletionSource completionSource;

    public ContinuationDispatcher(Executor executor, Continuation continuation, TaskCompletionSource completionSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.completionSource = completionSource;
    }

    static Continuation getContinuation(ContinuationDispatcher listener) {
        return listener.continuation;
    }

    static TaskCompletionSource getCompletionSource(ContinuationDispatcher listener) {
        return listener.completionSource;
    }

    @Override
    public final void cancel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void dispatch(Task task) {
        executor.execute(new ContinuationRunnable(this, task));
    }
}
