package com.solrafen.snappii.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item that the user bought from the store, read from the purchase data that the store signs.
 */
public class Purchase {
    private final String itemType;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final String token;

    /**
     * @param itemType "inapp" or "subs"
     * @param jsonPurchaseInfo the store's purchase data
     */
    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        orderId = json.optString("orderId");
        sku = json.optString("productId");
        purchaseTime = json.optLong("purchaseTime");
        token = json.optString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getToken() {
        return token;
    }
}
