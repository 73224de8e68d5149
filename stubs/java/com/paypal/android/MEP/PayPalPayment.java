/*
 * Fields are only stored; just recipient, invoice data and subtotal can be read back, and subtotal
 * stays null until set.
 */
package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Stand-in for PayPal's payment: what the app asks to be paid, and to whom. It pays nothing.
 */
public class PayPalPayment implements Serializable {
    private int paymentType;
    private String currencyType;
    private String recipient;
    private String merchantName;
    private String customId;
    private String ipnUrl;
    private PayPalInvoiceData invoiceData;
    private BigDecimal subtotal;

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setCustomID(String customId) {
        this.customId = customId;
    }

    public void setIpnUrl(String ipnUrl) {
        this.ipnUrl = ipnUrl;
    }

    public void setInvoiceData(PayPalInvoiceData invoiceData) {
        this.invoiceData = invoiceData;
    }

    public PayPalInvoiceData getInvoiceData() {
        return invoiceData;
    }

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }
}
