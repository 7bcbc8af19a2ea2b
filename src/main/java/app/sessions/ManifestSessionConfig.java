/*
 * Supplies session settings from this app's own manifest meta-data. The constructor reads the
 * application's meta-data bundle once and keeps it. Each getter then looks up one fixed key and
 * returns null when that key is absent, so callers can tell an unset value from a set one. refresh
 * does no work, so an instance's values never change after construction.
 */
package app.sessions;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public final class ManifestSessionConfig implements SessionConfigSource {
   private static final ManifestSessionConfig.Marker marker;
   private final Bundle metaData;

   public ManifestSessionConfig(Context context) {
      try {
         Intrinsics.checkNotNullParameter(context, "context");
         ApplicationInfo appInfo;
         // Flag 128 is PackageManager.GET_META_DATA; without it appInfo.metaData comes back null.
         // API 33 and newer use the ApplicationInfoFlags overload, and older releases use the int
         // overload.
         if (Build.VERSION.SDK_INT >= 33) {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(128L));
         } else {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
         }

         Bundle bundle;
         // An app with no meta-data entries has a null bundle. Bundle.EMPTY stands in so the
         // getters can call containsKey without a null check.
         if (appInfo.metaData != null) {
            bundle = appInfo.metaData;
         } else {
            bundle = Bundle.EMPTY;
         }

         this.metaData = bundle;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public Double getSamplingRate() {
      Double noValue = null;
      Bundle bundle = this.metaData;
      Double result = noValue;
      // containsKey is tested first because getDouble returns 0.0 for a missing key, which could
      // not be told apart from a configured rate of zero.
      if (bundle.containsKey("firebase_sessions_sampling_rate")) {
         result = bundle.getDouble("firebase_sessions_sampling_rate");
      }

      return result;
   }

   @Override
   public Duration getRestartTimeout() {
      Duration noValue = null;
      Bundle bundle = this.metaData;
      Duration result = noValue;
      if (bundle.containsKey("firebase_sessions_sessions_restart_timeout")) {
         // The value is read as whole seconds; for example, 1800 becomes a Duration of 1800
         // seconds, or 30 minutes.
         result = Duration.i(DurationKt.toDuration(bundle.getInt("firebase_sessions_sessions_restart_timeout"), DurationUnit.SECONDS));
      }

      return result;
   }

   @Override
   public Boolean isSessionEnabled() {
      Boolean noValue = null;
      Bundle bundle = this.metaData;
      Boolean result = noValue;
      // getBoolean alone would give false for a missing key, so absence is reported as null
      // instead.
      if (bundle.containsKey("firebase_sessions_enabled")) {
         result = bundle.getBoolean("firebase_sessions_enabled");
      }

      return result;
   }

   @Override
   public Object refresh(Continuation continuation) {
      return SessionConfigSource.Defaults.refresh(this, continuation);
   }

   // Rethrows checked exceptions without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      marker = new ManifestSessionConfig.Marker(null);
   }

   private static final class Marker {
      private Marker() {
      }

      public Marker(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
