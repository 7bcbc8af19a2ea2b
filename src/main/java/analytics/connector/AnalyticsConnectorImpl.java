/*
 * Bridges callers to the measurement SDK. getInstance builds one process-wide connector around a
 * MeasurementClient's SDK, and the instance methods pass origins, user properties and events
 * through ConnectorUtils before forwarding them. Listener registration wraps a listener in an
 * origin-specific wrapper and keeps it in a concurrent map keyed by origin, so each origin holds
 * at most one wrapper. The constructor is package-private, so outside callers reach the instance
 * methods only through getInstance.
 */
package analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.MeasurementClient;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.internal.ClxListenerWrapper;
import com.google.firebase.analytics.connector.internal.ConnectorUtils;
import com.google.firebase.analytics.connector.internal.FiamListenerWrapper;

import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.AnalyticsConnector;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    /**
     * Shared singleton, volatile so that the double-checked lock in getInstance publishes a fully
     * built object to other threads.
     */
    private static volatile AnalyticsConnector instance;
    final AppMeasurementSdk appMeasurement;
    /**
     * Maps an origin string to its listener wrapper; ConcurrentHashMap allows registration from
     * several threads without extra locking.
     */
    final Map listeners;

    AnalyticsConnectorImpl(AppMeasurementSdk sdk) {
        Preconditions.checkNotNull(sdk);
        this.appMeasurement = sdk;
        this.listeners = new ConcurrentHashMap();
    }

    public static AnalyticsConnector getInstance(FirebaseApp app, Context context, Subscriber subscriber) {
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        // Fails fast when the context has no application context, before any instance is built.
        Preconditions.checkNotNull(context.getApplicationContext());
        // Double-checked locking: the unsynchronized read skips the lock once the instance exists,
        // and the second check inside stops two racing threads from each building a connector.
        if(instance == null) {
            synchronized(AnalyticsConnectorImpl.class) {
                if(instance == null) {
                    Bundle bundle = new Bundle(1);
                    // Only the default app subscribes to data-collection changes and passes its
                    // current setting in the bundle; any other app passes an empty bundle.
                    if(app.isDefaultApp()) {
                        subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run, error -> {
                            throw null;
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
                    }
                    instance = new AnalyticsConnectorImpl(MeasurementClient.getInstance(context, null, null, null, bundle).getSdk());
                }
            }
        }
        return instance;
    }

    /**
     * True only for a non-empty origin that is already mapped to a wrapper.
     */
    private final boolean hasListener(String str) {
        return !str.isEmpty() && this.listeners.containsKey(str) && this.listeners.get(str) != null;
    }

    @Override
    public AnalyticsConnector.AnalyticsConnectorHandle registerAnalyticsConnectorListener(String str, AnalyticsConnector.AnalyticsConnectorListener listener) {
        Object wrapper;
        Preconditions.checkNotNull(listener);
        // Returns null for an origin ConnectorUtils rejects or one already registered, so a second
        // registration for the same origin never replaces the first.
        if(!ConnectorUtils.isOriginAllowed(str) || hasListener(str)) {
            return null;
        }
        AppMeasurementSdk sdk = this.appMeasurement;
        // Only "fiam" and "clx" have wrappers; any other allowed origin yields null and nothing is
        // stored.
        if("fiam".equals(str)) {
            wrapper = new FiamListenerWrapper(sdk, listener);
        } else if("clx".equals(str)) {
            wrapper = new ClxListenerWrapper(sdk, listener);
        } else {
            wrapper = null;
        }
        if(wrapper == null) {
            return null;
        }
        this.listeners.put(str, wrapper);
        return new AnalyticsConnector.AnalyticsConnectorHandle() {
        };
    }

    @Override
    public void setUserProperty(String str, String str2, Object obj) {
        if(ConnectorUtils.isOriginAllowed(str)) {
            if(ConnectorUtils.isUserPropertyAllowed(str, str2)) {
                this.appMeasurement.setUserProperty(str, str2, obj);
            }
        }
    }

    @Override
    public void logEvent(String str, String str2, Bundle bundle) {
        if(bundle == null) {
            bundle = new Bundle();
        }
        // All three ConnectorUtils checks must pass; a null bundle was already replaced by an
        // empty one, so the checks never see null.
        if(ConnectorUtils.isOriginAllowed(str) && ConnectorUtils.isEventAllowed(str2, bundle) && ConnectorUtils.shouldLogEvent(str, str2, bundle)) {
            // For origin "clx" with event "_ae", a long 1 is written under "_r" into the caller's
            // own bundle before logging.
            if("clx".equals(str) && "_ae".equals(str2)) {
                bundle.putLong("_r", 1L);
            }
            this.appMeasurement.logEvent(str, str2, bundle);
        }
    }
}
