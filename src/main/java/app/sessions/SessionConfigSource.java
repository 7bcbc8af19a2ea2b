/*
 * Contract for a source of session settings: a nullable enabled flag, sampling rate and restart
 * timeout, plus a suspendable refresh whose default does nothing.
 */
package app.sessions;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.time.Duration;

public interface SessionConfigSource {
   Boolean isSessionEnabled();

   Double getSamplingRate();

   Duration getRestartTimeout();

   Object refresh(Continuation continuation);

   public abstract static class Defaults {
      public static Object refresh(SessionConfigSource source, Continuation continuation) {
         return Unit.INSTANCE;
      }
   }
}
