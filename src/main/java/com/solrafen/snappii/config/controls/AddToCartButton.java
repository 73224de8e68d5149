package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A button that puts the row shown on its form into the user's shopping cart (the cart data
 * source), copying the product's fields that the mapping names into the cart's.
 */
public class AddToCartButton extends SnappiiButton {
    @SerializedName("shoppingCartMapping")
    private List<ShoppingCartMappingItem> shoppingCartMapping = new ArrayList<>();

    public List<ShoppingCartMappingItem> getShoppingCartMapping() {
        return shoppingCartMapping;
    }

    /**
     * A product's field and the cart's field that takes its value.
     */
    public static class ShoppingCartMappingItem {
        @SerializedName("productsFieldId")
        public String productsFieldId;
        @SerializedName("shoppingCartFieldId")
        public String shoppingCartFieldId;
    }
}
