/*
 * Holds an app Context and its package name. InstallInfoProviderFactory creates it through the
 * package-private constructor.
 */
package app.install;

import android.content.Context;

import app.util2.Logger;

public final class InstallInfoProvider {
    private static final Logger logger = new Logger("SplitInstallInfoProvider");
    private final String packageName;
    private final Context context;

    InstallInfoProvider(Context context) {
        this.context = context;
        packageName = context.getPackageName();
    }
}
