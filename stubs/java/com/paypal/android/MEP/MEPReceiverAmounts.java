package com.paypal.android.MEP;

/**
 * Stand-in for the amounts that one receiver of a payment gets.
 */
public class MEPReceiverAmounts {
    public MEPAmounts amounts = new MEPAmounts();
}
