/*
 * Holds store options from JSON: an advertise flag plus product and purchase string arrays.
 */
package net.soltarel.littlefairy.core.data;

import json.JsonKey;

public class StoreSettings {
    @JsonKey("advertise")
    public boolean advertise;
    @JsonKey("products")
    public String[] products;
    @JsonKey("purchases")
    public String[] purchases;
}
