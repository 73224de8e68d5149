package com.solrafen.snappii.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the store tells about an item on sale: its id, title and price as the user's store shows it.
 */
public class SkuDetails {
    private final String sku;
    private final String title;
    private final String price;

    public SkuDetails(String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        sku = details.optString("productId");
        title = details.optString("title");
        price = details.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
