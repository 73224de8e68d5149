package com.solrafen.snappii.application;

import com.solrafen.snappii.payments.PaymentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The shopping cart that older apps kept in memory.
 */
public class ShoppingCartOld {
    private final List<PaymentItem> items = new ArrayList<>();

    /**
     * Empties the cart, as after its order was paid.
     */
    public void clear() {
        items.clear();
    }
}
