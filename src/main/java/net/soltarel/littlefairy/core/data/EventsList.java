/*
 * Wraps a page of events from JSON with its offset and total count.
 */
package net.soltarel.littlefairy.core.data;

import json.JsonKey;

public class EventsList {
    @JsonKey("offset")
    public int startPos;
    @JsonKey("count")
    public int totalRows;
    @JsonKey("rows")
    public Event[] events;
}
