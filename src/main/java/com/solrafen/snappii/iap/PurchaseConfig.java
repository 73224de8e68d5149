/*
 * Holds purchase settings: product and subscription maps keyed by id, contact details,
 * free-submission limits and a registration flag. Callers fill it through setters and read it back
 * through a few getters. The id getters return a fresh HashSet copy of the key set, so a caller
 * can change the result without touching the map. getSubscriptions hands out the map itself.
 * Product and Subscription are plain holders filled by their constructors.
 */
package com.solrafen.snappii.iap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PurchaseConfig {

    private String email;
    private String phone;
    private Map<String, Product> products;
    private Map<String, Subscription> subscriptions;
    private Integer maxFreeSubmissions;
    private String freeSubmissionRate;
    private boolean enforceRegistration;

    public PurchaseConfig() {}

    public void setMaxFreeSubmissions(Integer maxFreeSubmissions) {
        this.maxFreeSubmissions = maxFreeSubmissions;
    }

    public void setFreeSubmissionRate(String freeSubmissionRate) {
        this.freeSubmissionRate = freeSubmissionRate;
    }

    public void setEnforceRegistration(boolean enforceRegistration) {
        this.enforceRegistration = enforceRegistration;
    }

    public boolean isEnforceRegistration() {
        return enforceRegistration;
    }

    public void setProducts(Map<String, Product> products) {
        this.products = products;
    }

    /**
     * Returns null rather than an empty set when no product map has been set, so callers must
     * check for null before iterating.
     */
    public Set<String> getAllProductIds() {
        return products != null ? new HashSet<>(products.keySet()) : null;
    }

    public Map<String, Subscription> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Returns null both when no subscription map has been set and when the id is absent from the
     * map.
     */
    public Subscription getSubscription(String id) {
        return subscriptions != null ? subscriptions.get(id) : null;
    }

    public Set<String> getAllSubscriptionIds() {
        return subscriptions != null ? new HashSet<>(subscriptions.keySet()) : null;
    }

    public void setSubscriptions(Map<String, Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public static class Product {
        private String id;
        private boolean isAvailable;

        public Product(String id, boolean isAvailable) {
            this.id = id;
            this.isAvailable = isAvailable;
        }

    }

    public static class Subscription {
        private String id;
        private String type;
        private boolean isAvailable;

        /**
         * Type comes before id here, the reverse of the field order. Both are strings, so swapping
         * them at a call site still compiles.
         */
        public Subscription(String type, String id, boolean isAvailable) {
            this.id = id;
            this.type = type;
            this.isAvailable = isAvailable;
        }

        public String getType() {
            return type;
        }


        public boolean isAvailable() {
            return isAvailable;
        }
    }
}
