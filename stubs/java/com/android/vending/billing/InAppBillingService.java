package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for Google Play's in-app billing service (version 3). It answers as the store does for a
 * user who bought nothing: billing is supported, the user owns no item and no subscription, the
 * store describes none of the app's items, and an item can't be bought (ITEM_UNAVAILABLE). The answers are Bundles with the service's own keys.
 */
public class InAppBillingService {
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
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
     * The items of the request's "ITEM_ID_LIST" that the store describes, as JSON in DETAILS_LIST.
     */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList(DETAILS_LIST, new ArrayList<String>());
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
