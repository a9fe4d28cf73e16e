/*
 * Wraps pictures from JSON with their total count.
 */
package net.soltarel.littlefairy.core.data;

import json.JsonKey;

public class PicturesList {
    @JsonKey("count")
    public int totalRows;
    @JsonKey("rows")
    public Picture[] pictures;
}
