package com.solrafen.snappii.config;

import com.google.gson.annotations.SerializedName;

/**
 * How a payment control takes payments: its currency, and whether payments are real.
 */
public class PaymentSettings {
    @SerializedName("currency")
    private String currency;
    @SerializedName("currencySymbol")
    private String currencySymbol;
    @SerializedName("liveMode")
    private boolean liveMode;

    public String getCurrency() {
        return currency;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public boolean isLiveMode() {
        return liveMode;
    }
}
