/*
 * Receives analytics connector messages and passes each named event to one of two receivers chosen
 * by the "_o" value in its params: "clx" selects the Crashlytics handler, anything else the
 * default one. Messages without extras or a name are dropped, and so are events whose chosen
 * handler has not been set yet.
 */
package app.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;

import java.util.Locale;

import com.google.firebase.crashlytics.internal.Logger;

import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventReceiver;

class AnalyticsListener implements AnalyticsConnector.AnalyticsConnectorListener {
    private AnalyticsEventReceiver crashlyticsHandler;
    private AnalyticsEventReceiver defaultHandler;

    private static void sendToHandler(AnalyticsEventReceiver gate, String name, Bundle extras) {
        if (gate == null) {
            return;
        }
        gate.onEvent(name, extras);
    }

    private void routeEvent(String name, Bundle params) {
        sendToHandler("clx".equals(params.getString("_o")) ? this.crashlyticsHandler : this.defaultHandler, name, params);
    }

    @Override
    public void onMessageTriggered(int origin, Bundle extras) {
        Logger.getLogger().d(String.format(Locale.US, "Analytics listener received message. ID: %d, Extras: %s", origin, extras));
        if (extras == null) {
            return;
        }
        String s = extras.getString("name");
        if (s != null) {
            Bundle bundle = extras.getBundle("params");
            // A missing params bundle becomes an empty one so routeEvent can still read "_o" from
            // it, which then routes to the default handler.
            if (bundle == null) {
                bundle = new Bundle();
            }
            routeEvent(s, bundle);
        }
    }

    public void setDefaultHandler(AnalyticsEventReceiver gate) {
        this.defaultHandler = gate;
    }

    public void setCrashlyticsHandler(AnalyticsEventReceiver gate) {
        this.crashlyticsHandler = gate;
    }
}
