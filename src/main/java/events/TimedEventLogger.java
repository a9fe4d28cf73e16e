package events;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import logging.Logger;

/**
 * Logs each event through logger, then waits up to the timeout for an event to come back through
 * onEvent, so the logged event has reached analytics before the caller goes on.
 */
public class TimedEventLogger implements EventLogger, EventReceiver {
    private final EventLogger logger;
    private final int timeout;
    private final TimeUnit unit;
    private final Object lock = new Object();
    private volatile CountDownLatch received;

    public TimedEventLogger(EventLogger logger, int timeout, TimeUnit unit) {
        this.logger = logger;
        this.timeout = timeout;
        this.unit = unit;
    }

    @Override
    public void logEvent(String name, Bundle params) {
        synchronized (lock) {
            received = new CountDownLatch(1);
            logger.logEvent(name, params);
            try {
                if (!received.await(timeout, unit)) {
                    Logger.getLogger().debug("Timed out waiting for event " + name + " to come back.");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            received = null;
        }
    }

    @Override
    public void onEvent(String name, Bundle params) {
        CountDownLatch latch = received;
        if (latch != null) {
            latch.countDown();
        }
    }
}
