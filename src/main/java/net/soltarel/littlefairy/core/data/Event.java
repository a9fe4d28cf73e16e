/*
 * Holds one timeline event as read from JSON, with a type code, a date string and optional text,
 * path and extra values. _status and _duration have no JSON key. Events sort newest first through
 * compareTo, which parses both dates with ChartUtils.parseDateTime. EventComparator only delegates
 * to compareTo so it can be passed to sorting APIs.
 */
package net.soltarel.littlefairy.core.data;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

import app.chart.helpers.ChartUtils;

import json.JsonKey;

public class Event implements Comparable<Event>, Serializable {
    /**
     * getError builds an event of this type, and isError tests for it.
     */
    public static final int TYPE_ERROR = -1;
    public static final int TYPE_UNDEFINED = 0;
    public static final int TYPE_TIMELINE = 1;
    public static final int TYPE_BORN = 2;
    public static final int TYPE_PICTURE = 3;
    public static final int TYPE_COME_IN = 4;
    public static final int TYPE_FALL_OUT = 5;
    public static final int TYPE_FREE_TEXT = 6;
    public static final int TYPE_VOICE = 7;
    public static final int TYPE_HEALTH = 8;
    public static final int TYPE_LENGTH = 9;
    public static final int TYPE_WEIGHT = 10;
    public static final int AUDIO_STATUS_NONE = 0;
    public static final int AUDIO_STATUS_RECORDING = 1;
    public static final int AUDIO_STATUS_RECORDED = 2;
    public static final int AUDIO_STATUS_LISTENING = 3;
    public static final String AUDIO_EXTENSION = ".3gp";
    public static Comparator<Event> EventComparator = new Comparator<Event>() {
        public int compare(Event o1, Event o2) {
            return o1.compareTo(o2);
        }
    };
    @JsonKey("id")
    public long id;
    @JsonKey("eventuid")
    public String uniqueId;
    @JsonKey("date")
    public String date;
    @JsonKey("datemod")
    public String dateMod;
    @JsonKey("status")
    public int pendingStatus;
    /**
     * Stays TYPE_UNDEFINED when built with the no-argument constructor and the JSON has no type.
     */
    @JsonKey("type")
    public int type = TYPE_UNDEFINED;
    @JsonKey("text")
    public String text;
    @JsonKey("path")
    public String path;
    @JsonKey("extra1")
    public String extra1;
    @JsonKey("remoteupd")
    public boolean _remoteUpd;
    @JsonKey("uniqueid")
    public String _childUniqueID;
    @JsonKey("remotepath")
    public String _remotePath;
    /**
     * Has no JsonKey and starts at 0, the same value as AUDIO_STATUS_NONE.
     */
    public int _status = 0;
    /**
     * Has no JsonKey and starts at 5.
     */
    public int _duration = 5;

    public Event() {
    }

    public static Event getError() {
        return new Event(TYPE_ERROR);
    }

    public static Event getInstance(int type) {
        return new Event(type);
    }

    public Event(int type) {
        this.type = type;
    }

    /**
     * Orders by date descending: if this event is later it returns -1 and sorts first; events of
     * the same date compare equal.
     */
    public int compareTo(Event o) {
        Date d1 = ChartUtils.parseDateTime(this.date);
        Date d2 = ChartUtils.parseDateTime(o.date);
        // For example, times 200 and 100 give -1, so the event at 200 sorts before the one at 100.
        if (d1.getTime() > d2.getTime()) return -1;
        if (d1.getTime() == d2.getTime()) return 0;
        return 1;
    }

    public boolean isError() {
        return type == TYPE_ERROR;
    }
}
