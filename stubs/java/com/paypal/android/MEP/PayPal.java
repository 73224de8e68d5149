package com.paypal.android.MEP;

import android.content.Context;

/**
 * Stand-in for PayPal's mobile payments library, which can't be had here. It keeps the settings it
 * is given; no payment goes anywhere.
 */
public class PayPal {
    public static final int ENV_SANDBOX = 0;
    public static final int ENV_LIVE = 1;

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

    public String getAppId() {
        return appId;
    }

    public int getServer() {
        return environment;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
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

    public boolean getDynamicAmountCalculationEnabled() {
        return dynamicAmountCalculationEnabled;
    }
}
