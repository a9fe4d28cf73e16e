package events;

import android.os.Bundle;

import handlers.EventHandler;
import handlers.HandlerSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes each received event to every registered handler as a breadcrumb: a JSON object with the
 * event's name and parameters.
 */
public class HandlerEventReceiver implements EventReceiver, HandlerSource {
    private final List<EventHandler> handlers = new CopyOnWriteArrayList<>();

    @Override
    public void register(EventHandler handler) {
        handlers.add(handler);
    }

    @Override
    public void onEvent(String name, Bundle params) {
        JSONObject breadcrumb = new JSONObject();
        JSONObject parameters = new JSONObject();
        try {
            for (String key : params.keySet()) {
                parameters.put(key, JSONObject.wrap(params.get(key)));
            }
            breadcrumb.put("name", name).put("parameters", parameters);
        } catch (JSONException e) {
            return;
        }
        for (EventHandler handler : handlers) {
            handler.handleBreadcrumb(breadcrumb.toString());
        }
    }
}
