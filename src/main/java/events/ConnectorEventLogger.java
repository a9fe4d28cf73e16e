package events;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;

/**
 * Logs events to the analytics connection under the "clx" origin.
 */
public class ConnectorEventLogger implements EventLogger {
    private final AnalyticsConnector connection;

    public ConnectorEventLogger(AnalyticsConnector connection) {
        this.connection = connection;
    }

    @Override
    public void logEvent(String name, Bundle params) {
        connection.logEvent("clx", name, params);
    }
}
