/*
 * Wraps a page of dentists from JSON with its distance, offset and total count.
 */
package net.soltarel.littlefairy.core.data;

import json.JsonKey;

public class DentistsList {
    @JsonKey("distance")
    public int distance;
    @JsonKey("offset")
    public int startPos;
    @JsonKey("count")
    public int totalRows;
    @JsonKey("rows")
    public Dentist[] dentists;
}
