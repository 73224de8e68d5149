package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Stand-in for a line of PayPal's invoice: an item and its total price.
 */
public class PayPalInvoiceItem implements Serializable {
    private String name;
    private BigDecimal totalPrice = BigDecimal.ZERO;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        this.totalPrice = totalPrice;
    }

    public BigDecimal getTotalPrice() {
        return totalPrice;
    }
}
