/*
 * Holds handler registrations and logged events behind replaceable delegates until a deferred
 * analytics connector resolves, then swaps in implementations backed by that connector. Callers
 * get wrappers from getEventForwarder and getListener that read the current delegate on every
 * call, so they keep working across the switch. When the connector arrives, onAnalyticsAvailable
 * registers a router with it, replays the handlers saved in pendingListeners onto a new receiver,
 * and replaces both delegates under the object's monitor. If the connector refuses the router
 * under both origins, the initial delegates stay in use.
 */
package analytics;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;

import deferred.DeferredValue;
import deferred.ValueProvider;

import events.ConnectorEventLogger;
import events.EventLogger;
import events.HandlerEventReceiver;
import events.InitialEventLogger;
import events.TimedEventLogger;

import handlers.EventHandler;
import handlers.HandlerSource;
import handlers.InitialHandlerSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.Logger;

/**
 * Collects event handlers and forwards logged events until the analytics connection becomes
 * available, then switches to a handler source and a logger backed by that connection.
 */
public class AnalyticsConnectorBridge {
   /**
    * Its whenAvailable callback is registered once, in the constructor, and it triggers the switch
    * to the connector.
    */
   private final DeferredValue connectorProvider;

   /**
    * Starts as an InitialHandlerSource and is replaced by the connector-backed receiver. The
    * instanceof check in addListener uses this type to decide whether to save a handler for
    * replay.
    */
   private volatile HandlerSource analyticsHandler;
   /**
    * Untyped list of every handler added while analyticsHandler was still the initial source. It
    * is only touched under the object's monitor and is replayed when the connector becomes
    * available.
    */
   private final List pendingListeners;
   /**
    * Read without a lock by forwardEvent, so volatile makes the swap in onAnalyticsAvailable
    * visible to threads that log events.
    */
   private volatile EventLogger eventForwarder;

   public AnalyticsConnectorBridge(DeferredValue connectorProvider) {
      this(connectorProvider, new InitialHandlerSource(), new InitialEventLogger());
   }

   public AnalyticsConnectorBridge(
         DeferredValue connectorProvider,
         HandlerSource analyticsListener,
         EventLogger eventLogger) {
      this.connectorProvider = connectorProvider;
      this.analyticsHandler = analyticsListener;
      this.pendingListeners = new ArrayList();
      this.eventForwarder = eventLogger;
      // Runs after every field is assigned, so the callback sees an initialized object even if it
      // fires at once.
      registerAnalyticsListener();
   }

   private void registerAnalyticsListener() {
      connectorProvider.whenAvailable((provider) -> {
         onAnalyticsAvailable(provider);
      });
   }

   private void forwardEvent(String name, Bundle eventParams) {
      // Takes no lock, so an event logged during the swap goes to whichever logger the field holds
      // at that moment.
      eventForwarder.logEvent(name, eventParams);
   }

   private void addListener(EventHandler listener) {
      // Shares the monitor with the swap in onAnalyticsAvailable. A handler is therefore either
      // saved for replay or registered on the new receiver, and none falls between the two.
      synchronized (AnalyticsConnectorBridge.this) {
         // Keep handlers registered before the connection is available so they can be replayed.
         if (analyticsHandler instanceof InitialHandlerSource) {
            pendingListeners.add(listener);
         }

         // The handler also goes to the current source, whichever one that is.
         analyticsHandler.register(listener);
      }
   }

   private void onAnalyticsAvailable(ValueProvider handle) {
      Logger.getLogger().debug("AnalyticsConnector now available.");
      // The cast assumes the deferred value holds an AnalyticsConnector.
      AnalyticsConnector analyticsConnector = (AnalyticsConnector) handle.get();

      ConnectorEventLogger analyticsEventForwarder = new ConnectorEventLogger(analyticsConnector);
      AnalyticsEventRouter appMeasurementEventListener = new AnalyticsEventRouter();

      // A null handle means neither origin accepted the router. The method then returns before
      // touching any field, so the initial handler source and logger remain in use.
      if (registerCrashlyticsListener(analyticsConnector, appMeasurementEventListener) == null) {
         Logger.getLogger().warn("Could not register Firebase Analytics listener; a listener is already registered.");
         return;
      }
      Logger.getLogger().debug("Registered Firebase Analytics listener.");

      HandlerEventReceiver breadcrumbHandler = new HandlerEventReceiver();
      // Wraps the connector-backed logger in a TimedEventLogger configured with 500 milliseconds.
      TimedEventLogger throttledAnalyticsEventForwarder =
            new TimedEventLogger(
                  analyticsEventForwarder,
                  500,
                  TimeUnit.MILLISECONDS);

      // The replay, the router wiring and the field swap share one critical section, so
      // addListener cannot run between them.
      synchronized (AnalyticsConnectorBridge.this) {
         // Replay the handlers registered before the connection became available.
         for (EventHandler listener : (List<EventHandler>) pendingListeners) {
            breadcrumbHandler.register(listener);
         }

         // Events whose origin is not "clx" reach the replayed handlers, and "clx" events reach
         // the timed logger.
         appMeasurementEventListener.setDefaultDelegate(breadcrumbHandler);
         appMeasurementEventListener.setClxDelegate(throttledAnalyticsEventForwarder);

         // From now on, handlers and events go to the connection-backed implementations.
         analyticsHandler = breadcrumbHandler;
         eventForwarder = throttledAnalyticsEventForwarder;
      }
   }

   // Registers under the "clx" origin and falls back to the "crash" origin.
   private static AnalyticsConnector.AnalyticsConnectorHandle
   registerCrashlyticsListener(
         AnalyticsConnector analyticsConnector, AnalyticsEventRouter eventListener) {
      // A null handle is treated as a refused registration, which leads to a second try under the
      // fallback origin.
      AnalyticsConnector.AnalyticsConnectorHandle analyticsListenerRegistrationHandle =
            analyticsConnector.registerAnalyticsConnectorListener("clx", eventListener);
      if (analyticsListenerRegistrationHandle == null) {
         Logger.getLogger().debug("Could not register AnalyticsConnectorListener with Crashlytics origin.");
         analyticsListenerRegistrationHandle =
               analyticsConnector.registerAnalyticsConnectorListener("crash", eventListener);

         if (analyticsListenerRegistrationHandle != null) {
            Logger.getLogger()
                  .warn("A new version of the Google Analytics for Firebase SDK is now available. For improved "
                        + "performance and compatibility with Crashlytics, please update to the "
                        + "latest version.");
         }
      }

      // Null only when both origins were refused. The warning above fires only when the fallback
      // origin was accepted.
      return analyticsListenerRegistrationHandle;
   }

   public EventLogger getEventForwarder() {
      // Each call returns a new lambda that goes through forwardEvent, so a caller holding it
      // still reaches the connector logger after the swap.
      return (breadcrumb, params) -> {
         forwardEvent(breadcrumb, params);
      };
   }

   public HandlerSource getListener() {
      // Each call returns a new lambda that goes through addListener, so handlers added after the
      // swap reach the connector-backed receiver.
      return (listener) -> {
         addListener(listener);
      };
   }
}
