package app.crash.nativebridge;

import com.google.firebase.crashlytics.internal.model.StaticSessionData;

/** Bridge to access the native component. */
public interface NativeBridge {

  /** @return True if the native component is ready, or false otherwise. */
  boolean isNativeReady();

  /** @return True if the native component reports the session, or false otherwise. */
  boolean hasSession(String sessionId);

  /**
   * Opens a native session for the specified app session.
   *
   * @param sessionId The session ID.
   * @param appVersion The version of the app.
   * @param startedAt The start time of the session.
   * @param rootDir The data of this session.
   */
  void openSession(String sessionId, String appVersion, long startedAt, StaticSessionData rootDir);

  /**
   * Grants access to the native file locations.
   *
   * @param sessionId The session ID.
   * @return The file locations for the session.
   */
  NativeFileLocations getFilesForSession(String sessionId);
}
