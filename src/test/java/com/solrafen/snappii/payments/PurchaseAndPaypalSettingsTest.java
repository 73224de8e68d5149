package com.solrafen.snappii.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.payments.paypal.PaypalSettings;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PurchaseAndPaypalSettingsTest {

    @Test
    public void purchaseConfigGivesProductAndSubscriptionIds() {
        PurchaseConfig config = new PurchaseConfig();
        assertNull(config.getAllProductIds());
        config.setProducts(Collections.singletonMap("pro", new PurchaseConfig.Product("pro", true)));
        Map<String, PurchaseConfig.Subscription> subscriptions = new HashMap<>();
        subscriptions.put("monthly", new PurchaseConfig.Subscription("month", "monthly", true));
        config.setSubscriptions(subscriptions);

        assertEquals(Collections.singleton("pro"), config.getAllProductIds());
        assertEquals(Collections.singleton("monthly"), config.getAllSubscriptionIds());
        assertEquals("month", config.getSubscription("monthly").getType());
        assertNull(config.getSubscription("yearly"));
    }

    private static JsonObject paypalJson(String environment) {
        return JsonParser.parseString("{currency:'USD',environment:'" + environment + "',ipnUrl:'',liveAppId:'APP-1',"
                + "merchantCustomId:'',merchantName:'Shop',merchantPaypalId:'shop@example.com',"
                + "shippingTable:[{countryCode:'US',shippingType:'',beginPriceRange:'0',endPriceRange:'50',shippingPrice:'5'},"
                + "{countryCode:'',shippingType:'',beginPriceRange:'0',endPriceRange:'1000',shippingPrice:'20'}],"
                + "taxTable:[{countryCode:'US',state:'CA',taxRate:'7.5'}]}").getAsJsonObject();
    }

    @Test
    public void paypalSettingsFromConfigJson() {
        PaypalSettings settings = PaypalSettings.parseJson(paypalJson("sandbox"));
        assertTrue(settings.isSandbox());
        assertFalse(PaypalSettings.parseJson(paypalJson("live")).isSandbox());
        assertEquals("USD", settings.getCurrency());
        assertEquals("APP-1", settings.getLiveAppId());

        assertEquals(5, settings.getShippingByCountryCode("US", "30"), 0);
        assertEquals(20, settings.getShippingByCountryCode("CA", "30"), 0);
        assertEquals(0, settings.getShippingByCountryCode("US", "2000"), 0);
        assertEquals(6, settings.getTaxByCountryCode("US", "CA", "80"), 1e-9);
        assertEquals(0, settings.getTaxByCountryCode("US", "NY", "80"), 0);
    }
}
