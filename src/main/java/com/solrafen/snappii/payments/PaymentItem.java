package com.solrafen.snappii.payments;

import java.math.BigDecimal;

/**
 * One line of a payment: a product, its unit price and quantity, and how it is described.
 */
public class PaymentItem {
    private final String productId;
    private final BigDecimal price;
    private int quantity = 1;
    private String description;

    public PaymentItem(String productId, BigDecimal price) {
        this.productId = productId;
        this.price = price;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public int getQuantity() {
        return quantity;
    }

    public PaymentItem setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public PaymentItem setDescription(String description) {
        this.description = description;
        return this;
    }
}
