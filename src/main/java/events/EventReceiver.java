package events;

import android.os.Bundle;

/**
 * Receives an analytics event reported back by the analytics listener.
 */
public interface EventReceiver {

    void onEvent(String name, Bundle params);
}
