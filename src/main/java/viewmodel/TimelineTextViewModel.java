/*
 * Holds one free-text event for the current child. getEvent creates the LiveData on first call and
 * starts a single SyncManager lookup of event eventId with type TYPE_FREE_TEXT. saveText writes
 * new text into the loaded Event and sends the whole object to updateChildEvent, passing the
 * outcome to an optional ResultCallback. updateDate only changes the date in memory.
 */
package viewmodel;

import app.manager.UIManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Date;

import app.chart.helpers.ChartUtils;

import net.soltarel.littlefairy.core.data.Event;

import app.fairy.db.EventResultCallback;
import app.fairy.db.StatusCallback;
import app.fairy.db.SyncManager;

/**
 * ViewModel for an event's detail screen. The event is loaded lazily by eventId, which is 0 with
 * the no-arg constructor.
 */
public class TimelineTextViewModel extends ViewModel {

    private long eventId = 0;

    /**
     * Null until the first getEvent. The load callback posts into it, so it is always created
     * before the load starts.
     */
    private MutableLiveData<Event> eventData = null;

    public TimelineTextViewModel() {
        super();
    }

    public TimelineTextViewModel(long id) {
        super();
        eventId = id;
    }

    private void loadEvent() {
        // eventId is 0 after the no-arg constructor, and that id is requested as given.
        SyncManager.getInstance().getChildEvent(UIManager.getInstance().getCurrentChild(), eventId, Event.TYPE_FREE_TEXT, new EventResultCallback() {
            @Override
            public void onEventResult(boolean success, Event result) {
                if (success) {
                    eventData.postValue(result);
                }
                else {
                    // A failed load posts Event.getError() instead, so observers always get a
                    // value.
                    eventData.postValue(Event.getError());
                }
            }
        });
    }

    public LiveData<Event> getEvent() {
        if (eventData == null) {
            eventData = new MutableLiveData<>();
            loadEvent();
        }
        return eventData;
    }

    public void saveText(String text, ResultCallback callback) {
        // getValue is null until the load has posted, so saving before then fails.
        Event event = getEvent().getValue();
        // The text is set on the instance eventData holds, with no post, so observers see it only
        // on the next post.
        event.text = text;

        // update db
        SyncManager.getInstance().updateChildEvent(UIManager.getInstance().getCurrentChild(), event, new StatusCallback() {
            @Override
            public void onStatus(boolean success) {
                // callback is optional; with null, the db result is ignored.
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        });
    }

    public void updateDate(Date date) {
        // update ui immediately
        Event event = getEvent().getValue();
        event.date = ChartUtils.formatCurrentDateTime(date);
        // Only the in-memory event and its observers change; the new date reaches the db on the
        // next save.
        eventData.postValue(event);
    }

    public interface ResultCallback {
        void onResult(boolean success);
    }
}
