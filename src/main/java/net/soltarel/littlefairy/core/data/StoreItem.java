/*
 * Copies the SKU id, type, title, price and description from a Billing Library SkuDetails into
 * Serializable string fields, so it keeps no reference to the details object.
 */
package net.soltarel.littlefairy.core.data;

import com.android.billingclient.api.SkuDetails;

import java.io.Serializable;

public class StoreItem implements Serializable {
    public String title;
    public String id = "";
    public String price;
    public String description;
    public String type;

    public StoreItem(SkuDetails details) {
        id = details.getSku();
        type = details.getType();
        title = details.getTitle();
        price = details.getPrice();
        description = details.getDescription();
    }
}
