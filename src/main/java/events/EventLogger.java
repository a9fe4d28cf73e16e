package events;

import android.os.Bundle;

/**
 * Logs an analytics event.
 */
public interface EventLogger {

    void logEvent(String name, Bundle params);
}
