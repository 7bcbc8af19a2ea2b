/*
 * Builds a new single-thread executor whose thread comes from BackgroundThreadFactory, passes it
 * to ExecutorUtils.verify and returns it; each get call makes a separate executor with its own
 * thread.
 */
package app.assetpack;

import providers.ExecutorSupplier;
import providers.ExecutorUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundExecutorSupplier implements ExecutorSupplier {
    public BackgroundExecutorSupplier() {
    }

    @Override // providers.ExecutorSupplier
    public final Object get() {
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor(BackgroundThreadFactory.INSTANCE);
        ExecutorUtils.verify(newSingleThreadExecutor);
        return newSingleThreadExecutor;
    }
}
