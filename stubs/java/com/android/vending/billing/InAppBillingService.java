package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Stand-in for Google Play's in-app billing service (version 3). It answers as the store does for a
 * user who bought nothing: billing is supported, the user owns no item and no subscription, the
 * store describes each item that it is asked about by the item's id and the type asked for (titled
 * by its id, with no price, which the request doesn't give), and an item can't be bought
 * (ITEM_UNAVAILABLE). The answers are Bundles with the service's own keys.
 */
public class InAppBillingService {
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    private InAppBillingService() {
    }

    /**
     * The service as a connection to it gives it.
     */
    public static InAppBillingService bind(Context context) {
        return new InAppBillingService();
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    /**
     * Each item of the request's "ITEM_ID_LIST" described, as JSON in DETAILS_LIST.
     */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skusBundle.getStringArrayList(ITEM_ID_LIST)) {
            JsonObject item = new JsonObject();
            item.addProperty("productId", id);
            item.addProperty("type", type);
            item.addProperty("title", id);
            details.add(item.toString());
        }
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList(DETAILS_LIST, details);
        return answer;
    }

    /**
     * The owned items of the type: their purchase data and its signatures.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
        answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
        return answer;
    }

    /**
     * The store's purchase screen for the item, as a PendingIntent in "BUY_INTENT" when it can be bought.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return answer(RESULT_ITEM_UNAVAILABLE);
    }

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, responseCode);
        return bundle;
    }
}
