/*
 * Wraps a page of purchases from JSON with its offset and total count.
 */
package net.soltarel.littlefairy.core.data;

import json.JsonKey;

public class PurchaseList {
    @JsonKey("offset")
    public int startPos;
    @JsonKey("count")
    public int totalRows;
    @JsonKey("rows")
    public PurchaseItem[] purchases;
}
