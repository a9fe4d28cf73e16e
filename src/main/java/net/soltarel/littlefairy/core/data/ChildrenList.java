package net.soltarel.littlefairy.core.data;

import json.JsonKey;

/**
 * count maps to totalRows, which is stored apart from children.length.
 */
public class ChildrenList {
    @JsonKey("count")
    public int totalRows;
    @JsonKey("rows")
    public Child[] children;
}
