/*
 * Routes Crashlytics breadcrumb listeners and analytics events through whichever Firebase
 * Analytics connector becomes available, starting with disabled and unavailable placeholders. The
 * constructor subscribes to the deferred connector. When it resolves, onAnalyticsAvailable
 * registers an AnalyticsListener under the "clx" origin or, failing that, "crash", then swaps in a
 * breadcrumb receiver and a blocking event logger. Listeners added before the swap are queued and
 * replayed onto the new receiver under the same lock. Callers get method references from
 * getEventSink and getListenerRegistrar, so what they hold keeps working across the swap.
 */
package app.analytics;

import android.os.Bundle;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.firebase.analytics.connector.AnalyticsConnector;

import com.google.firebase.crashlytics.internal.Logger;

import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.analytics.BlockingAnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.analytics.BreadcrumbAnalyticsEventReceiver;
import com.google.firebase.crashlytics.internal.analytics.CrashlyticsOriginAnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.analytics.UnavailableAnalyticsEventLogger;

import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource;
import com.google.firebase.crashlytics.internal.breadcrumbs.DisabledBreadcrumbSource;

public class AnalyticsBridge {

    private final Deferred connector;

    private final List<BreadcrumbHandler> pendingListeners;

    /**
     * Volatile because the analytics callback replaces it while other threads read it; the same
     * holds for eventSink below.
     */
    private volatile BreadcrumbSource listenerRegistrar;

    private volatile AnalyticsEventLogger eventSink;

    public AnalyticsBridge(Deferred analyticsConnectorDeferred) {
        this(analyticsConnectorDeferred, new DisabledBreadcrumbSource(), new UnavailableAnalyticsEventLogger());
    }

    public AnalyticsBridge(Deferred analyticsConnectorDeferred, BreadcrumbSource initialListenerRegistrar, AnalyticsEventLogger initialEventSink) {
        this.connector = analyticsConnectorDeferred;
        this.listenerRegistrar = initialListenerRegistrar;
        this.pendingListeners = new ArrayList();
        this.eventSink = initialEventSink;
        // Subscribing last means the callback, whenever it runs, sees every field already set.
        subscribeToAnalytics();
    }

    private void subscribeToAnalytics() {
        this.connector.whenAvailable(provider -> onAnalyticsAvailable(provider));
    }

    private void forwardEvent(String name, Bundle extras) {
        this.eventSink.logEvent(name, extras);
    }

    private void addPendingListener(BreadcrumbHandler listener) {
        synchronized (this) {
            // While the placeholder source is still in place, listeners are also kept here so the
            // swap in onAnalyticsAvailable can register them on the real receiver; after the swap
            // they go straight to it.
            if (this.listenerRegistrar instanceof DisabledBreadcrumbSource) {
                this.pendingListeners.add(listener);
            }
            this.listenerRegistrar.registerBreadcrumbHandler(listener);
        }
    }

    private void onAnalyticsAvailable(Provider provider) {
        Logger.getLogger().i("AnalyticsConnector now available.");
        AnalyticsConnector connector = (AnalyticsConnector) provider.get();
        CrashlyticsOriginAnalyticsEventLogger firebaseAnalyticsDeferredProxy = new CrashlyticsOriginAnalyticsEventLogger(connector);
        AnalyticsListener gate = new AnalyticsListener();
        AnalyticsConnector.AnalyticsConnectorHandle handler = registerCrashlyticsListener(connector, gate);
        // A null handle means neither origin could be registered, so the placeholder registrar and
        // sink passed to the constructor stay in use.
        if (handler != null) {
            Logger.getLogger().i("Registered Firebase Analytics listener.");
            BreadcrumbAnalyticsEventReceiver forwardingListener = new BreadcrumbAnalyticsEventReceiver();
            // Events with the Crashlytics origin go through this logger, built around the origin
            // logger with a 500 millisecond bound.
            BlockingAnalyticsEventLogger throttledForwarder = new BlockingAnalyticsEventLogger(firebaseAnalyticsDeferredProxy, 500, TimeUnit.MILLISECONDS);
            // Holding the same lock as addPendingListener means a concurrent add either lands in
            // pendingListeners before this copy or registers on forwardingListener after the swap,
            // so none is lost.
            synchronized (this) {
                for (BreadcrumbHandler listener : this.pendingListeners) {
                    forwardingListener.registerBreadcrumbHandler(listener);
                }
                gate.setDefaultHandler(forwardingListener);
                gate.setCrashlyticsHandler(throttledForwarder);
                this.listenerRegistrar = forwardingListener;
                this.eventSink = throttledForwarder;
            }
            return;
        }
        Logger.getLogger().w("Could not register Firebase Analytics listener; a listener is already registered.");
    }

    private static AnalyticsConnector.AnalyticsConnectorHandle registerCrashlyticsListener(AnalyticsConnector connector, AnalyticsListener listener) {
        // Tries the "clx" origin first and falls back to "crash"; returns null only when both
        // registrations return null.
        AnalyticsConnector.AnalyticsConnectorHandle registration = connector.registerAnalyticsConnectorListener("clx", listener);
        if (registration == null) {
            Logger.getLogger().i("Could not register AnalyticsConnectorListener with Crashlytics origin.");
            registration = connector.registerAnalyticsConnectorListener("crash", listener);
            if (registration != null) {
                Logger.getLogger().w("A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version.");
            }
        }
        return registration;
    }

    public AnalyticsEventLogger getEventSink() {
        // Returns a wrapper rather than the field, so a caller holding it reaches whatever sink is
        // current at each call, including one swapped in later.
        return this::forwardEvent;
    }

    public BreadcrumbSource getListenerRegistrar() {
        return this::addPendingListener;
    }
}
