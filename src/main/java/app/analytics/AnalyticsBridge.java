package app.analytics;

import android.os.Bundle;

import deferred.DeferredConnector;
import deferred.DeviceRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import connector.AnalyticsConnector;

import logging.CrashLogger;

import events.ConnectorAdapter;
import events.EventForwarder;
import events.EventForwarderImpl;
import events.ForwardingListener;
import events.ThrottledForwarder;

import listeners.CrashListener;
import listeners.ListenerRegistrar;
import listeners.PendingListenerRegistrar;

public class AnalyticsBridge {

    private final DeferredConnector connector;

    private final List<CrashListener> pendingListeners;

    private volatile ListenerRegistrar listenerRegistrar;

    private volatile EventForwarder eventSink;

    public AnalyticsBridge(DeferredConnector analyticsConnectorDeferred) {
        this(analyticsConnectorDeferred, new PendingListenerRegistrar(), new EventForwarderImpl());
    }

    public AnalyticsBridge(DeferredConnector analyticsConnectorDeferred, ListenerRegistrar initialListenerRegistrar, EventForwarder initialEventSink) {
        this.connector = analyticsConnectorDeferred;
        this.listenerRegistrar = initialListenerRegistrar;
        this.pendingListeners = new ArrayList();
        this.eventSink = initialEventSink;
        subscribeToAnalytics();
    }

    private void subscribeToAnalytics() {
        this.connector.whenAvailable(provider -> onAnalyticsAvailable(provider));
    }

    private void forwardEvent(String name, Bundle extras) {
        this.eventSink.forward(name, extras);
    }

    /**
     * While the registrar is still pending, each listener is also kept so it can be replayed onto
     * the real registrar once analytics arrives.
     */
    private void addPendingListener(CrashListener listener) {
        synchronized (this) {
            if (this.listenerRegistrar instanceof PendingListenerRegistrar) {
                this.pendingListeners.add(listener);
            }
            this.listenerRegistrar.register(listener);
        }
    }

    private void onAnalyticsAvailable(DeviceRepository provider) {
        CrashLogger.getInstance().info("AnalyticsConnector now available.");
        AnalyticsConnector connector = (AnalyticsConnector) provider.get();
        ConnectorAdapter firebaseAnalyticsDeferredProxy = new ConnectorAdapter(connector);
        AnalyticsListener gate = new AnalyticsListener();
        AnalyticsConnector.ListenerHandle handler = registerCrashlyticsListener(connector, gate);
        if (handler != null) {
            CrashLogger.getInstance().info("Registered Firebase Analytics listener.");
            ForwardingListener forwardingListener = new ForwardingListener();
            ThrottledForwarder throttledForwarder = new ThrottledForwarder(firebaseAnalyticsDeferredProxy, 500, TimeUnit.MILLISECONDS);
            // Uses the same lock as addPendingListener, so a listener added during the swap is
            // either replayed here or goes straight to forwardingListener. It is never lost.
            synchronized (this) {
                for (CrashListener listener : this.pendingListeners) {
                    forwardingListener.register(listener);
                }
                // Handlers are set only after the listener is registered. Messages arriving
                // earlier meet null handlers and are dropped.
                gate.setDefaultHandler(forwardingListener);
                gate.setCrashlyticsHandler(throttledForwarder);
                this.listenerRegistrar = forwardingListener;
                this.eventSink = throttledForwarder;
            }
            return;
        }
        // Both origins were refused, so listeners stay pending and events keep going to the
        // initial sink.
        CrashLogger.getInstance().warning("Could not register Firebase Analytics listener; a listener is already registered.");
    }

    private static AnalyticsConnector.ListenerHandle registerCrashlyticsListener(AnalyticsConnector connector, AnalyticsListener listener) {
        // Tries the "clx" origin first and falls back to "crash". Null means both were refused.
        AnalyticsConnector.ListenerHandle registration = connector.register("clx", listener);
        if (registration == null) {
            CrashLogger.getInstance().info("Could not register AnalyticsConnectorListener with Crashlytics origin.");
            registration = connector.register("crash", listener);
            if (registration != null) {
                CrashLogger.getInstance().warning("A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version.");
            }
        }
        return registration;
    }

    public EventForwarder getEventSink() {
        // Refers to this bridge rather than to the current sink, so callers keep working after the
        // switch to the throttled forwarder.
        return this::forwardEvent;
    }

    public ListenerRegistrar getListenerRegistrar() {
        // Same idea: registrations made before or after analytics arrives both pass through
        // addPendingListener.
        return this::addPendingListener;
    }
}
