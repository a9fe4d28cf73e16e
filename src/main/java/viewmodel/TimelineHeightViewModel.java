/*
 * Holds one height event for the current child. getEvent creates the LiveData on first call and
 * asks SyncManager for event eventId of type TYPE_LENGTH, and onEventLoaded posts either the
 * result or Event.getError(). updateText and updateDate edit the loaded Event in place. Only
 * updateText sends it to SyncManager.updateChildEvent and reports the outcome through
 * notifyResult.
 */
package viewmodel;

import app.manager.UIManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Date;

import app.chart.helpers.ChartUtils;

import net.soltarel.littlefairy.core.data.Event;

import app.fairy.db.SyncManager;

/**
 * ViewModel for editing a height entry. The event is loaded lazily by eventId, which
 * stays 0 with the no-arg constructor.
 */
public class TimelineHeightViewModel extends ViewModel {

    private long eventId = 0;
    /**
     * Null until the first getEvent; it is created before loadEvent runs because onEventLoaded
     * posts into it.
     */
    private MutableLiveData<Event> eventData = null;

    public TimelineHeightViewModel() {
        super();
    }

    public TimelineHeightViewModel(long id) {
        super();
        eventId = id;
    }

    private void onEventLoaded(boolean success, Event result) {
        if (success) {
            // postValue hands the value to the main thread, so the load callback may arrive on any
            // thread.
            eventData.postValue(result);
        }
        else {
            // A failed load still posts Event.getError(), so observers always receive a value.
            eventData.postValue(Event.getError());
        }
    }

    /**
     * A null callback is allowed; the result is then dropped.
     */
    private static void notifyResult(ResultCallback callback, boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    private void loadEvent() {
        // The current child is looked up here at load time and again at each save; it is not
        // stored.
        SyncManager.getInstance().getChildEvent(UIManager.getInstance().getCurrentChild(), eventId, Event.TYPE_LENGTH, (boolean success, Event result) -> { onEventLoaded(success, result); });
    }

    public LiveData<Event> getEvent() {
        if (eventData == null) {
            eventData = new MutableLiveData<>();
            loadEvent();
        }
        return eventData;
    }

    public void updateText(String text, String iconPath, ResultCallback callback) {
        // getValue is null until the load has posted, so call this only after the event has
        // arrived.
        Event event = getEvent().getValue();
        // These edits change the Event that eventData already holds but post nothing, so observers
        // are not told until a later post.
        event.text = text;
        event.extra1 = iconPath;

        // update db
        SyncManager.getInstance().updateChildEvent(UIManager.getInstance().getCurrentChild(), event, (boolean result) -> {
            notifyResult(callback, result);
        });
    }

    public void updateDate(Date date) {
        // update ui immediately
        Event event = getEvent().getValue();
        event.date = ChartUtils.formatCurrentDateTime(date);
        // Reposting the same mutated instance refreshes observers only; nothing is written to the
        // db here.
        eventData.postValue(event);
    }

    public interface ResultCallback {
        void onResult(boolean success);
    }
}
