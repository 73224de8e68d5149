package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A form that takes a payment: for the rows of the user's shopping cart when it names the cart's
 * data source, otherwise for the one item that its inputs give (product, price and quantity).
 */
public class PaymentControl extends UniversalFormImpl {
    @SerializedName("shoppingCartDataSourceId")
    private Integer shoppingCartDataSourceId;
    @SerializedName("productIdControlId")
    private String productIdControlId;
    @SerializedName("priceControlId")
    private String priceControlId;
    @SerializedName("quantityControlId")
    private String quantityControlId;

    /**
     * The data source of the shopping cart; null for a form that gives its item itself.
     */
    public Integer getShoppingCartDataSourceId() {
        return shoppingCartDataSourceId;
    }

    public String getProductIdControlId() {
        return productIdControlId;
    }

    public String getPriceControlId() {
        return priceControlId;
    }

    public String getQuantityControlId() {
        return quantityControlId;
    }
}
