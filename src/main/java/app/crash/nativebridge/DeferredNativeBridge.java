package app.crash.nativebridge;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import com.google.firebase.crashlytics.internal.Logger;
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;
import com.google.firebase.crashlytics.internal.model.StaticSessionData;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

/**
 * An implementation of the NativeBridge that forwards calls to the native component once it is
 * available.
 *
 * <p>Opening a session is deferred until the native component is provided.
 */
public final class DeferredNativeBridge implements NativeBridge {

  private static final NativeFileLocations EMPTY_LOCATIONS = new EmptyFileLocations();

  /** The deferred promise for the NativeBridge until the native component is available. */
  private final Deferred deferredProvider;

  /** A reference to the NativeBridge once its available. */
  private final AtomicReference<NativeBridge> nativeBridgeRef = new AtomicReference<>(null);

  /**
   * Creates an instance of the deferred NativeBridge implementation.
   *
   * @param deferredProvider The deferred access provider for the native component.
   */
  public DeferredNativeBridge(Deferred deferredProvider) {
    // The provider is kept because openSession registers its own callbacks on it later, separately
    // from the one registered below.
    this.deferredProvider = deferredProvider;

    // Register as an observer that will notify once the native component is available.
    deferredProvider.whenAvailable(this::onNativeBridgeReady);
  }

  /**
   * Runs once the native component is provided. Until then nativeBridgeRef stays null, so the
   * query methods answer false and getFilesForSession returns the empty locations. The provider's
   * value must be a NativeBridge, or the cast throws inside this callback.
   */
  private void onNativeBridgeReady(Provider nativeBridgeProvider) {
    Logger.getLogger().d("Crashlytics native component now available.");
    nativeBridgeRef.set((NativeBridge) nativeBridgeProvider.get());
  }

  @Override
  public boolean isNativeReady() {
    // Reads the reference once, so the null check and the call use the same instance even if the
    // callback sets it in between.
    NativeBridge nativeBridge = nativeBridgeRef.get();
    return nativeBridge != null && nativeBridge.isNativeReady();
  }

  @Override
  public boolean hasSession(String sessionId) {
    NativeBridge nativeBridge = nativeBridgeRef.get();
    return nativeBridge != null && nativeBridge.hasSession(sessionId);
  }

  /**
   * Opens the session on the native component once it is provided.
   */
  private static void openSessionWhenReady(String sessionId, String appVersion, long startedAt,
                                           StaticSessionData rootDir, Provider provider) {
    ((NativeBridge) provider.get()).openSession(sessionId, appVersion, startedAt, rootDir);
  }

  @Override
  public void openSession(final String sessionId, final String appVersion, final long startedAt,
                          StaticSessionData rootDir) {
    Logger.getLogger().i("Deferring native open session: " + sessionId);
    // Opens are never dropped while the component is missing. Each call registers its own
    // callback, so sessions opened early are still opened once the component is provided. This
    // path does not go through nativeBridgeRef.
    deferredProvider.whenAvailable(provider -> openSessionWhenReady(
            sessionId, appVersion, startedAt, rootDir, provider));
  }

  @Override
  public NativeFileLocations getFilesForSession(String sessionId) {
    NativeBridge nativeBridge = nativeBridgeRef.get();

    // Returns the shared EMPTY_LOCATIONS rather than null, so callers get an object but must still
    // null-check every directory it returns.
    return (nativeBridge == null) ? EMPTY_LOCATIONS : nativeBridge.getFilesForSession(sessionId);
  }

  /**
   * Placeholder used before the native component is available; every location it returns is null.
   */
  private static final class EmptyFileLocations implements NativeFileLocations {
    @Override
    public File getRootDir() {
      return null;
    }

    @Override
    public File getSessionsDir() {
      return null;
    }

    @Override
    public File getReportsDir() {
      return null;
    }

    @Override
    public CrashlyticsReport.ApplicationExitInfo getFileStore() {
      return null;
    }

    @Override
    public File getCrashDir() {
      return null;
    }

    @Override
    public File getNativeDir() {
      return null;
    }

    @Override
    public File getTempDir() {
      return null;
    }
  }
}
