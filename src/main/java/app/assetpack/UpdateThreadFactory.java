/*
 * Shared factory that gives each new thread the name "UpdateListenerExecutor"; the private
 * constructor leaves INSTANCE as the only instance, which UpdateExecutorSupplier uses.
 */
package app.assetpack;

import java.util.concurrent.ThreadFactory;

public final class UpdateThreadFactory implements ThreadFactory {
    public static final UpdateThreadFactory INSTANCE = new UpdateThreadFactory();

    private UpdateThreadFactory() {
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "UpdateListenerExecutor");
    }
}
