package com.paypal.android.MEP;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for PayPal's invoice: the items of a payment.
 */
public class PayPalInvoiceData {
    private final List<PayPalInvoiceItem> items = new ArrayList<>();

    public void add(PayPalInvoiceItem item) {
        items.add(item);
    }

    public List<PayPalInvoiceItem> getInvoiceItems() {
        return items;
    }
}
