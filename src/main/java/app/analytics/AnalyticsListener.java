package app.analytics;

import android.os.Bundle;

import connector.AnalyticsConnector;

import java.util.Locale;

import logging.CrashLogger;

import events.EventHandler;

class AnalyticsListener implements AnalyticsConnector.MessageListener {
    private EventHandler crashlyticsHandler;
    private EventHandler defaultHandler;

    private static void sendToHandler(EventHandler gate, String name, Bundle extras) {
        if (gate == null) {
            return;
        }
        gate.handle(name, extras);
    }

    private void routeEvent(String name, Bundle params) {
        // Params tagged with "_o" = "clx" go to the Crashlytics handler and all others to the
        // default one. An unset handler drops the event.
        sendToHandler("clx".equals(params.getString("_o")) ? this.crashlyticsHandler : this.defaultHandler, name, params);
    }

    @Override
    public void onMessage(int origin, Bundle extras) {
        CrashLogger.getInstance().debug(String.format(Locale.US, "Analytics listener received message. ID: %d, Extras: %s", origin, extras));
        if (extras == null) {
            return;
        }
        String s = extras.getString("name");
        if (s != null) {
            Bundle bundle = extras.getBundle("params");
            // A message without params is still routed, with an empty bundle. One without a name
            // is dropped.
            if (bundle == null) {
                bundle = new Bundle();
            }
            routeEvent(s, bundle);
        }
    }

    public void setDefaultHandler(EventHandler gate) {
        this.defaultHandler = gate;
    }

    public void setCrashlyticsHandler(EventHandler gate) {
        this.crashlyticsHandler = gate;
    }
}
