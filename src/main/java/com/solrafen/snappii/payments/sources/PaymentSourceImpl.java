/*
 * Base for payment sources: it holds the shop's payment settings and turns text fields into a
 * PaymentItem, and each subclass builds the full PaymentDetails for a shipping address.
 */
package com.solrafen.snappii.payments.sources;

import com.solrafen.snappii.config.PaymentSettings;
import com.solrafen.snappii.payments.PaymentDetails;
import com.solrafen.snappii.payments.PaymentItem;
import com.solrafen.snappii.values.SAddressInputValue;

import java.io.IOException;
import java.math.BigDecimal;

import timber.log.Timber;

public abstract class PaymentSourceImpl {
    private final String TAG = PaymentSourceImpl.class.getSimpleName();

    PaymentSettings paymentSettings;

    public PaymentSourceImpl(PaymentSettings paymentSettings) {
        this.paymentSettings = paymentSettings;
    }

    /**
     * Parse failures never throw here: they are logged and leave the defaults. For example,
     * quantity "2.5" fails Integer.valueOf and stays 0, and a null or "" price stays
     * BigDecimal.ZERO. Catching Exception covers the NumberFormatException and also the
     * NullPointerException that new BigDecimal(null) throws.
     */
    protected PaymentItem getPaymentItem(String productId, String price, String quantity) {
        int itemQuantity = 0;
        try {
            itemQuantity = Integer.valueOf(quantity);
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
        BigDecimal itemPrice = BigDecimal.ZERO;
        try {
            itemPrice = new BigDecimal(price);
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }

        return new PaymentItem(productId, itemPrice).setQuantity(itemQuantity);
    }

    public abstract PaymentDetails getPaymentDetails(SAddressInputValue.Address shippingAddress)
            throws IOException, PaymentDetails.InsufficientPaymentInfoException,
            PaymentDetails.WrongAddressException;
}
