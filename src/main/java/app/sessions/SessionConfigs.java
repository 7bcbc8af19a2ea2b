/*
 * Immutable holder for one set of session settings plus cache bookkeeping, with value-based
 * equals, hashCode and toString over all five fields. Every field is a nullable box, and null is
 * treated as an ordinary value, so two instances that have the same fields null are equal. Units
 * of the cache fields are not fixed here and depend on whoever builds the instance.
 */
package app.sessions;

import kotlin.jvm.internal.Intrinsics;

public final class SessionConfigs {
   private final Integer cacheDuration;
   private final Long cacheUpdatedTime;
   private final Boolean sessionEnabled;
   private final Integer restartTimeout;
   private final Double samplingRate;

   public SessionConfigs(Boolean sessionEnabled, Double samplingRate, Integer restartTimeout, Integer cacheDuration, Long cacheUpdatedTime) {
      this.sessionEnabled = sessionEnabled;
      this.samplingRate = samplingRate;
      this.restartTimeout = restartTimeout;
      this.cacheDuration = cacheDuration;
      this.cacheUpdatedTime = cacheUpdatedTime;
   }

   public final Integer getCacheDuration() {
      return this.cacheDuration;
   }

   public final Long getCacheUpdatedTime() {
      return this.cacheUpdatedTime;
   }

   public final Boolean getSessionEnabled() {
      return this.sessionEnabled;
   }

   public final Integer getRestartTimeout() {
      return this.restartTimeout;
   }

   public final Double getSamplingRate() {
      return this.samplingRate;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SessionConfigs)) {
         return false;
      } else {
         SessionConfigs configs = (SessionConfigs)other;
         // Fields are compared one at a time with the null-safe Intrinsics.areEqual, and the
         // comparison stops at the first mismatch. Two nulls count as equal, and a null never
         // equals a value.
         if (!Intrinsics.areEqual(this.sessionEnabled, configs.sessionEnabled)) {
            return false;
         } else if (!Intrinsics.areEqual(this.samplingRate, configs.samplingRate)) {
            return false;
         } else if (!Intrinsics.areEqual(this.restartTimeout, configs.restartTimeout)) {
            return false;
         } else if (!Intrinsics.areEqual(this.cacheDuration, configs.cacheDuration)) {
            return false;
         } else if (!Intrinsics.areEqual(this.cacheUpdatedTime, configs.cacheUpdatedTime)) {
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Null fields contribute 0, and the five hashes are folded with multiplier 31 in the same order
    * equals checks them. Example: with only sessionEnabled set to true (Boolean hash 1231), the
    * result is 1231 × 31^4 = 1,136,854,351. With all five fields null, the result is 0.
    */
   @Override
   public int hashCode() {
      Boolean enabled = this.sessionEnabled;
      int enabledHash;
      if (enabled == null) {
         enabledHash = 0;
      } else {
         enabledHash = enabled.hashCode();
      }

      Double rate = this.samplingRate;
      int rateHash;
      if (rate == null) {
         rateHash = 0;
      } else {
         rateHash = rate.hashCode();
      }

      Integer intValue = this.restartTimeout;
      int timeoutHash;
      if (intValue == null) {
         timeoutHash = 0;
      } else {
         timeoutHash = intValue.hashCode();
      }

      intValue = this.cacheDuration;
      int durationHash;
      if (intValue == null) {
         durationHash = 0;
      } else {
         durationHash = intValue.hashCode();
      }

      Long updatedTime = this.cacheUpdatedTime;
      int updatedTimeHash;
      if (updatedTime == null) {
         updatedTimeHash = 0;
      } else {
         updatedTimeHash = updatedTime.hashCode();
      }

      return (((enabledHash * 31 + rateHash) * 31 + timeoutHash) * 31 + durationHash) * 31 + updatedTimeHash;
   }

   @Override
   public String toString() {
      // The labels for samplingRate and restartTimeout carry a session prefix that the field names
      // lack.
      return "SessionConfigs(sessionEnabled=" + this.sessionEnabled + ", sessionSamplingRate=" + this.samplingRate + ", sessionRestartTimeout=" + this.restartTimeout + ", cacheDuration=" + this.cacheDuration + ", cacheUpdatedTime=" + this.cacheUpdatedTime + ")";
   }
}
