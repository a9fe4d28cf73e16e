/*
 * Exercises AnalyticsConnectorBridge with a fake AnalyticsConnector. Events logged before a
 * connector arrives go to the initial logger. The deferred handler then tries to register under
 * "clx" and then "crash". Incoming messages reach every registered listener, and logged events
 * move to the connector. A second bridge, whose connector refuses both origins, keeps using the
 * initial logger.
 */
package analytics;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;
import deferred.DeferredValue;
import handlers.InitialHandlerSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsConnectorBridgeTest {

    /**
     * Builds the message Bundle the fake echoes: "name" at the top level, with the origin under
     * "_o" inside the "params" bundle.
     */
    private static Bundle message(String name, String origin) {
        Bundle params = new Bundle();
        params.putString("_o", origin);
        Bundle extras = new Bundle();
        extras.putString("name", name);
        extras.putBundle("params", params);
        return extras;
    }

    /** A connection that accepts listeners only under the given origins and echoes logged events. */
    private static AnalyticsConnector connection(List<String> tried, List<String> logged,
            AnalyticsConnector.AnalyticsConnectorListener[] listener, String... accepted) {
        // Every registration attempt is recorded in tried; a null handle means the origin is
        // refused, and the last accepted listener is kept in listener[0].
        return new AnalyticsConnector() {
            public AnalyticsConnectorHandle registerAnalyticsConnectorListener(String origin, AnalyticsConnectorListener l) {
                tried.add(origin);
                if (!Arrays.asList(accepted).contains(origin)) return null;
                listener[0] = l;
                return new AnalyticsConnectorHandle() {
                    public void registerEventNames(Set<String> names) {}
                    public void unregister() {}
                    public void unregisterEventNames() {}
                };
            }

            public void logEvent(String origin, String name, Bundle params) {
                logged.add(origin + ":" + name);
                // Echoes each logged event back to the accepted listener as message id 1, so
                // logEvent needs an earlier accepted registration.
                listener[0].onMessageTriggered(1, message(name, origin));
            }

            public int getMaxUserProperties(String origin) { return 0; }
            public List<ConditionalUserProperty> getConditionalUserProperties(String origin, String name) { return Collections.emptyList(); }
            public Map<String, Object> getUserProperties(boolean internal) { return Collections.emptyMap(); }
            public void clearConditionalUserProperty(String name, String expiredEventName, Bundle params) {}
            public void setConditionalUserProperty(ConditionalUserProperty property) {}
            public void setUserProperty(String origin, String name, Object value) {}
        };
    }

    @Test
    public void replaysQueuedHandlersAndRoutesByOrigin() {
        List<String> early = new ArrayList<>(), crumbs = new ArrayList<>(), tried = new ArrayList<>(), logged = new ArrayList<>();
        DeferredValue.Handler[] pending = new DeferredValue.Handler[1];
        // The deferred value's handler is captured in pending instead of being run, so the
        // connector arrives only when the test calls it.
        AnalyticsConnectorBridge bridge = new AnalyticsConnectorBridge(h -> pending[0] = h,
                new InitialHandlerSource(), (name, params) -> early.add(name));
        bridge.getListener().register(crumbs::add);
        bridge.getEventForwarder().logEvent("before", new Bundle());
        // No connector yet, so the event reaches only the initial logger.
        assertEquals(Arrays.asList("before"), early);

        AnalyticsConnector.AnalyticsConnectorListener[] listener = new AnalyticsConnector.AnalyticsConnectorListener[1];
        pending[0].handle(() -> connection(tried, logged, listener, "crash"));
        // "clx" is tried first and refused; "crash" is accepted and becomes the registered
        // listener.
        assertEquals(Arrays.asList("clx", "crash"), tried);

        listener[0].onMessageTriggered(1, message("app_open", "app"));
        listener[0].onMessageTriggered(2, new Bundle());
        listener[0].onMessageTriggered(3, null);
        // An empty Bundle under id 2 and a null under id 3 add no crumb.
        assertEquals(1, crumbs.size());
        assertTrue(crumbs.get(0).contains("app_open"));

        // Logged events now reach the connection; their "clx" echo goes to the timed logger only.
        bridge.getEventForwarder().logEvent("crash_event", new Bundle());
        assertEquals(Arrays.asList("clx:crash_event"), logged);
        assertEquals(1, crumbs.size());
        // The initial logger received nothing more once the connector was in place.
        assertEquals(1, early.size());
        List<String> later = new ArrayList<>();
        bridge.getListener().register(later::add);
        listener[0].onMessageTriggered(1, message("screen", null));
        assertEquals(2, crumbs.size());
        // A listener registered after connecting also receives messages, alongside the first one,
        // and a null origin is still delivered.
        assertEquals(1, later.size());

        // Refused under both origins: the initial logger stays in place.
        early.clear();
        tried.clear();
        // Here the handler runs at once, with a connector that accepts no origin.
        AnalyticsConnectorBridge refused = new AnalyticsConnectorBridge(h -> h.handle(() -> connection(tried, logged, listener)),
                new InitialHandlerSource(), (name, params) -> early.add(name));
        refused.getEventForwarder().logEvent("after", new Bundle());
        assertEquals(Arrays.asList("clx", "crash"), tried);
        assertEquals(Arrays.asList("after"), early);
    }
}
