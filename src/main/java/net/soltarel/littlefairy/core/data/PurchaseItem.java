/*
 * Holds a purchase record as read from JSON. Token and order id start as empty strings rather than
 * null, and purchaseTime has no JSON key.
 */
package net.soltarel.littlefairy.core.data;

import java.util.List;

import json.JsonKey;

public class PurchaseItem {
    public static final String RewardedAudioNote = "RewardedAudioNote";
    @JsonKey("id")
    public long id;
    @JsonKey("datemod")
    public String dateMod;
    @JsonKey("status")
    public int pendingStatus;
    @JsonKey("purchaseuid")
    public String uniqueId;
    @JsonKey("remoteupd")
    public boolean _remoteUpd;
    @JsonKey("productid")
    public String skuID;

    @JsonKey("token")
    public String purchaseToken = "";
    @JsonKey("orderid")
    public String orderID = "";

    public long purchaseTime;

    /**
     * Joins the SKUs with commas and no spaces; for example, [a, b] gives "a,b", and an empty list
     * gives an empty string.
     */
    public static String toString(List<String> skuList) {
        StringBuilder result = new StringBuilder("");
        for (String sku : skuList) {
            // A comma is added only when text already exists, so a leading empty SKU adds none;
            // for example, ["", "b"] gives "b".
            if( result.length() != 0) result.append(",");
            result.append(sku);
        }
        return result.toString();
    }
}
