/*
 * Returns a new InstallInfoProvider on each get call, built from the Context the wrapped supplier
 * returns; any other type fails the cast.
 */
package app.install;

import android.content.Context;

import providers.ExecutorSupplier;

public final class InstallInfoProviderFactory implements ExecutorSupplier {
    private final ExecutorSupplier provider;

    public InstallInfoProviderFactory(ExecutorSupplier provider) {
        this.provider = provider;
    }

    @Override
    public final Object get() {
        Context context = (Context) provider.get();
        return new InstallInfoProvider(context);
    }
}
