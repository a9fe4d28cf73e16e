/*
 * Receives a success flag together with a resulting Event object.
 */
package app.fairy.db;

import net.soltarel.littlefairy.core.data.Event;

public interface EventResultCallback {
    void onEventResult(boolean success, Event result);
}
