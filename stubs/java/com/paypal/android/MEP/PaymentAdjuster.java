package com.paypal.android.MEP;

import java.util.Vector;

/**
 * Stand-in for PayPal's hook that adds shipping and tax once the buyer's address is known.
 */
public interface PaymentAdjuster {
    Vector<MEPReceiverAmounts> adjustAmountsAdvanced(MEPAddress shippingAddress, String currency, Vector<MEPReceiverAmounts> amounts);
}
