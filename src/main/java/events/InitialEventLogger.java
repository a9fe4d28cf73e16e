package events;

import android.os.Bundle;

import logging.Logger;

/**
 * Used while there is no analytics connection: events are dropped.
 */
public class InitialEventLogger implements EventLogger {

    @Override
    public void logEvent(String name, Bundle params) {
        Logger.getLogger().debug("Skipping event " + name + ": no analytics connection.");
    }
}
