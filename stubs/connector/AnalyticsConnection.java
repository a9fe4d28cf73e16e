package connector;

import android.os.Bundle;

/**
 * Stand-in for Firebase's analytics connector, in the name and shape its callers use: the
 * connection to the analytics service that takes logged events and reports analytics messages to
 * listeners.
 */
public interface AnalyticsConnection {

    /** Receives the analytics messages of the origin a listener was registered under. */
    interface MessageListener {
        void onMessage(int eventType, Bundle extras);
    }

    /** Handle of a registered listener. */
    interface ListenerHandle {}

    /** Registers listener under origin; null when the origin refuses it. */
    ListenerHandle registerListener(String origin, MessageListener listener);

    void logEvent(String origin, String name, Bundle params);
}
