/*
 * Amounts default to zero; setPaymentAmount parses text and throws NumberFormatException on
 * non-numbers.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

/**
 * Stand-in for PayPal's amounts of a payment: the amount, its currency, shipping and tax.
 */
public class MEPAmounts {
    private BigDecimal paymentAmount = BigDecimal.ZERO;
    private String currency;
    private BigDecimal shipping = BigDecimal.ZERO;
    private BigDecimal tax = BigDecimal.ZERO;

    public BigDecimal getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(String paymentAmount) {
        this.paymentAmount = new BigDecimal(paymentAmount);
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setShipping(BigDecimal shipping) {
        this.shipping = shipping;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }
}
