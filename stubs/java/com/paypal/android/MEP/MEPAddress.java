package com.paypal.android.MEP;

/**
 * Stand-in for the buyer's shipping address that PayPal hands to a payment adjuster.
 */
public class MEPAddress {
    private String countrycode;
    private String state;

    public String getCountrycode() {
        return countrycode;
    }

    public String getState() {
        return state;
    }
}
