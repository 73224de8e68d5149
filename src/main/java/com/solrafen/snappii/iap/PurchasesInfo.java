package com.solrafen.snappii.iap;

import java.util.ArrayList;
import java.util.List;

/**
 * What the user bought in the app: the ids of owned products and subscriptions.
 */
public class PurchasesInfo {
    private List<String> ownedIds = new ArrayList<>();

    public PurchasesInfo() {
    }

    public PurchasesInfo(List<String> ownedIds) {
        this.ownedIds = new ArrayList<>(ownedIds);
    }

    public List<String> getOwnedIds() {
        return ownedIds;
    }
}
