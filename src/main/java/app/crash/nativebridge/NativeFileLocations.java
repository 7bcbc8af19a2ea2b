package app.crash.nativebridge;

import java.io.File;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

/** All locations for a Crashlytics native crash. */
public interface NativeFileLocations {

  /** @return The root directory. */
  File getRootDir();

  /** @return The sessions directory. */
  File getSessionsDir();

  /** @return The reports directory. */
  File getReportsDir();

  /** @return The file store. */
  CrashlyticsReport.ApplicationExitInfo getFileStore();

  /** @return The crash directory. */
  File getCrashDir();

  /** @return The native directory. */
  File getNativeDir();

  /** @return The temp directory. */
  File getTempDir();
}
