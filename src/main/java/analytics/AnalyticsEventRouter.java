/*
 * Turns each analytics message into an event name and a params bundle, then passes them to one of
 * two receivers chosen by the "_o" origin value in the params. A message with no bundle or no
 * "name" string is dropped. A missing "params" bundle becomes an empty one. If the chosen receiver
 * is unset, the event is dropped without error.
 */
package analytics;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;

import events.EventReceiver;

import java.util.Locale;

import logging.Logger;

/**
 * Receives analytics messages and forwards each named event either to the receiver for
 * "clx"-origin events or to the default receiver.
 */
class AnalyticsEventRouter
      implements AnalyticsConnector.AnalyticsConnectorListener {
   /**
    * Receives every event whose origin is not exactly "clx", including events with no origin. Null
    * until setDefaultDelegate is called.
    */
   private EventReceiver defaultDelegate;
   /**
    * Receives events whose "_o" param equals "clx". Null until setClxDelegate is called.
    */
   private EventReceiver clxDelegate;

   @Override
   public void onMessageTriggered(int eventType, Bundle eventParams) {
      Logger.getLogger().verbose(String.format(Locale.US, "Analytics listener received message. ID: %d, Extras: %s", eventType, eventParams));
      if (eventParams == null) {
         return;
      }

      String eventName = eventParams.getString("name");
      if (eventName == null) {
         return;
      }

      Bundle params = eventParams.getBundle("params");
      // The empty Bundle keeps routeEvent from calling getString on null. Such an event has no
      // origin and goes to the default receiver.
      if (params == null) {
         params = new Bundle();
      }

      routeEvent(eventName, params);
   }

   private void routeEvent(String event, Bundle params) {
      // Example: _o="clx" picks clxDelegate, while _o="app" or a missing _o picks defaultDelegate,
      // because "clx".equals(null) is false.
      String eventOrigin = params.getString("_o");
      EventReceiver receiver =
            "clx".equals(eventOrigin) ? clxDelegate : defaultDelegate;
      dispatch(receiver, event, params);
   }

   private static void dispatch(
         EventReceiver analyticsEventListener, String breadcrumbsMsg, Bundle eventParams) {
      if (analyticsEventListener == null) {
         return;
      }
      analyticsEventListener.onEvent(breadcrumbsMsg, eventParams);
   }

   public void setDefaultDelegate(EventReceiver defaultEventListener) {
      this.defaultDelegate = defaultEventListener;
   }

   public void setClxDelegate(EventReceiver clxReceiver) {
      this.clxDelegate = clxReceiver;
   }
}
