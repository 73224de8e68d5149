package com.solrafen.snappii.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.Background;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.preferences.AppPrefs;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONException;

import timber.log.Timber;

/**
 * The app's side of the store's in-app billing (version 3): what the user owns, what the store
 * offers of the app's subscriptions, and buying. A purchase counts only when the store's signature
 * of it verifies with the app's public key.
 */
public class PurchaseHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context context;
    private final String base64PublicKey;
    private final AppPrefs appPrefs;
    private InAppBillingService service;
    private boolean debugLogging;

    private OnIabPurchaseFinishedListener purchaseListener;
    private int purchaseRequestCode;
    private String purchaseItemType;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * The purchase is null unless the result is a success.
         */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * @param base64PublicKey the app's public key in the store, which signs its purchases
     * @param appPrefs where what the user owns is kept
     */
    public PurchaseHelper(Context context, String base64PublicKey, AppPrefs appPrefs) {
        this.context = context;
        this.base64PublicKey = base64PublicKey;
        this.appPrefs = appPrefs;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Connects to the store's billing service; the listener is told whether it supports billing.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        service = InAppBillingService.bind(context);
        int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
        log("Billing supported: response " + response);
        listener.onIabSetupFinished(new IabResult(response,
                response == BILLING_RESPONSE_RESULT_OK ? "Setup successful" : "Billing is not available"));
    }

    /**
     * Reads what the user owns from the store in the background, keeps it on the application and in
     * the app's prefs, then tells the handler.
     */
    public void updatePurchaseInfo(final AsyncHandler<PurchasesInfo> handler) {
        Background.run(new Callable<PurchasesInfo>() {
            @Override
            public PurchasesInfo call() throws Exception {
                List<String> owned = new ArrayList<>();
                addOwned(ITEM_TYPE_INAPP, owned);
                addOwned(ITEM_TYPE_SUBS, owned);
                return new PurchasesInfo(owned);
            }
        }, new AsyncHandler<PurchasesInfo>() {
            @Override
            public void onSuccess(PurchasesInfo info) {
                log("Owned: " + info.getOwnedIds());
                SnappiiApplication.getInstance().setPurchasesInfo(info);
                appPrefs.setPurchasesInfo(info);
                handler.onSuccess(info);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    private void addOwned(String itemType, List<String> owned) throws JSONException {
        Bundle answer = service.getPurchases(API_VERSION, context.getPackageName(), itemType, null);
        int response = answer.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IllegalStateException("The store didn't list the owned items: response " + response);
        }
        List<String> data = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        List<String> signatures = answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        for (int i = 0; i < data.size(); i++) {
            if (verify(data.get(i), signatures.get(i))) {
                owned.add(new Purchase(itemType, data.get(i)).getSku());
            }
        }
    }

    /**
     * The store's details of the config's available subscriptions that the user doesn't own, by
     * the subscription's type ("monthly", "yearly"); the store may describe fewer than asked.
     */
    public Map<String, SkuDetails> subscriptionsNotOwnedUser(PurchasesInfo purchasesInfo, PurchaseConfig purchaseConfig) {
        Map<String, SkuDetails> result = new HashMap<>();
        Set<String> ids = purchaseConfig.getAllSubscriptionIds();
        if (ids == null) {
            return result;
        }
        if (purchasesInfo != null) {
            ids.removeAll(purchasesInfo.getOwnedIds());
        }
        ArrayList<String> wanted = new ArrayList<>();
        for (String id : ids) {
            if (purchaseConfig.getSubscription(id).isAvailable()) {
                wanted.add(id);
            }
        }
        if (wanted.isEmpty()) {
            return result;
        }
        Bundle request = new Bundle();
        request.putStringArrayList("ITEM_ID_LIST", wanted);
        Bundle answer = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS, request);
        if (answer.getInt(RESPONSE_CODE) == BILLING_RESPONSE_RESULT_OK) {
            for (String json : answer.getStringArrayList("DETAILS_LIST")) {
                try {
                    SkuDetails details = new SkuDetails(json);
                    result.put(purchaseConfig.getSubscription(details.getSku()).getType(), details);
                } catch (JSONException e) {
                    Timber.e(e, "Unreadable item details");
                }
            }
        }
        return result;
    }

    /**
     * Opens the store's screen that buys the item as a subscription: the window starts this flow
     * for a purchase of the item type "subs". The listener is told the outcome, through
     * handleActivityResult when the screen opened.
     *
     * @throws IllegalStateException when billing is not set up
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launch(activity, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    /**
     * As launchSubscriptionPurchaseFlow, for a one-time item: the window starts this flow for a
     * purchase of the item type "inapp".
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launch(activity, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    private void launch(Activity activity, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (service == null) {
            throw new IllegalStateException("Billing is not set up");
        }
        Bundle answer = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, "");
        int response = answer.getInt(RESPONSE_CODE);
        PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
        log("Buy " + itemType + " " + sku + ": response " + response);
        if (response != BILLING_RESPONSE_RESULT_OK || buyIntent == null) {
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return;
        }
        purchaseListener = listener;
        purchaseRequestCode = requestCode;
        purchaseItemType = itemType;
        try {
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "The store's screen didn't open"), null);
        }
    }

    /**
     * Takes the store screen's result of the purchase in progress; false for any other result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        int response = data != null ? data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) : BILLING_RESPONSE_RESULT_ERROR;
        String purchaseData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
        String signature = data != null ? data.getStringExtra("INAPP_DATA_SIGNATURE") : null;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && verify(purchaseData, signature)) {
            try {
                purchase = new Purchase(purchaseItemType, purchaseData);
            } catch (JSONException e) {
                Timber.e(e, "Unreadable purchase data");
            }
        }
        if (purchase != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful"), purchase);
        } else {
            int failure = resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED
                    : response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_ERROR;
            listener.onIabPurchaseFinished(new IabResult(failure, "Purchase not made"), null);
        }
        return true;
    }

    /**
     * Lets go of the billing service; the helper is not used after this.
     */
    public void dispose() {
        service = null;
        purchaseListener = null;
    }

    /**
     * Whether the store signed the purchase data with the key whose public half the app has.
     */
    private boolean verify(String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Timber.e(e, "The purchase's signature doesn't verify");
            return false;
        }
    }

    private void log(String message) {
        if (debugLogging) {
            Timber.d(message);
        }
    }
}
