package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Stand-in for PayPal's mobile payments library. It keeps the settings it is given; no payment
 * goes anywhere: its checkout screen pays nothing.
 */
public class PayPal {
    private final String appId;
    private final int environment;
    private String language;
    private boolean shippingEnabled;
    private boolean dynamicAmountCalculationEnabled;

    private PayPal(String appId, int environment) {
        this.appId = appId;
        this.environment = environment;
    }

    public static PayPal initWithAppID(Context context, String appId, int environment) {
        return new PayPal(appId, environment);
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setShippingEnabled(boolean shippingEnabled) {
        this.shippingEnabled = shippingEnabled;
    }

    public boolean getShippingEnabled() {
        return shippingEnabled;
    }

    public void setDynamicAmountCalculationEnabled(boolean enabled) {
        this.dynamicAmountCalculationEnabled = enabled;
    }

    /**
     * The intent of PayPal's checkout screen for the payment, which the app starts for its result.
     * The adjuster would add shipping and tax once the buyer gives an address, which never happens
     * here.
     */
    public Intent checkout(PayPalPayment payment, Context context, PaymentAdjuster adjuster, PayPalResultDelegate delegate) {
        return new Intent(context, PayPalActivity.class)
                .putExtra(PayPalActivity.EXTRA_PAYMENT, payment)
                .putExtra(PayPalActivity.EXTRA_RESULT_DELEGATE, (Serializable) delegate);
    }
}
