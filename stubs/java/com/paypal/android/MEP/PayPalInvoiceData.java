/*
 * Tax and shipping start at zero; getInvoiceItems hands out the stored list itself.
 */
package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for PayPal's invoice: the items of a payment, its tax and its shipping.
 */
public class PayPalInvoiceData implements Serializable {
    private final List<PayPalInvoiceItem> items = new ArrayList<>();
    private BigDecimal tax = BigDecimal.ZERO;
    private BigDecimal shipping = BigDecimal.ZERO;

    public void add(PayPalInvoiceItem item) {
        items.add(item);
    }

    public List<PayPalInvoiceItem> getInvoiceItems() {
        return items;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getShipping() {
        return shipping;
    }

    public void setShipping(BigDecimal shipping) {
        this.shipping = shipping;
    }
}
