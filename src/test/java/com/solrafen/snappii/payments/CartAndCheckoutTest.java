/*
 * Runs Robolectric tests of the payment pieces against the example app that ServerRule serves.
 * Cart rows are priced through ShoppingCartSourceImpl for a given address, and PayPal settings are
 * parsed from a JSON block that carries shipping and tax tables. The last test delivers a payment
 * result while the window is stopped, then resumes it and expects the login dialog.
 * AppLoadTest.launch must run before the cart source is used, so that the served app's data is in
 * place.
 */
package com.solrafen.snappii.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.config.PaymentSettings;
import com.solrafen.snappii.payments.paypal.PaypalSettings;
import com.solrafen.snappii.payments.paypal.ResultDelegate;
import com.solrafen.snappii.payments.sources.ShoppingCartSourceImpl;
import com.solrafen.snappii.values.SAddressInputValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class CartAndCheckoutTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Gson reads this lenient JSON, with unquoted names and single quotes, so only the currency
     * code and its symbol are set on the settings.
     */
    private static final PaymentSettings DOLLARS = new Gson().fromJson("{currency:'USD',currencySymbol:'$'}", PaymentSettings.class);

    /**
     * Builds the address by pasting both strings into a JSON text, so callers pass plain names
     * that hold no single quote.
     */
    private static SAddressInputValue.Address address(String country, String state) {
        return new Gson().fromJson("{country:'" + country + "',state:'" + state + "'}", SAddressInputValue.Address.class);
    }

    @Test
    public void theCartsRowsArePricedWithTheServersTaxAndShipping() throws Exception {
        AppLoadTest.launch();
        // The subtotal, tax and total depend on the address: California gets the served tax and
        // shipping.
        PaymentDetails details = new ShoppingCartSourceImpl(DOLLARS, 4, 7).getPaymentDetails(address("United States", "California"));
        assertEquals(2, details.getPaymentItems().size());
        assertEquals("Green tea (2 - $9.00)", details.getPaymentItems().get(0).getDescription());
        assertEquals(new BigDecimal("12.00"), details.getSubtotal());
        assertEquals(new BigDecimal("0.87"), details.getTaxAmount());
        // The total is the sum of its parts: 17.87 minus the 12.00 subtotal and the 0.87 tax
        // leaves 5.00 of shipping.
        assertEquals(new BigDecimal("17.87"), details.getTotal());

        // no address: no tax or shipping
        PaymentDetails noAddress = new ShoppingCartSourceImpl(DOLLARS, 4, 7).getPaymentDetails(new SAddressInputValue.Address());
        // With no country or state, neither tax nor shipping is added, so the total equals the
        // 12.00 subtotal.
        assertEquals(new BigDecimal("12.00"), noAddress.getTotal());
        try {
            // A country that the served tables don't know throws, and fail() is reached only if
            // nothing is thrown.
            new ShoppingCartSourceImpl(DOLLARS, 4, 7).getPaymentDetails(address("Mars", "North"));
            fail();
        } catch (PaymentDetails.WrongAddressException expected) {
            // The message names the rejected country, which gives the user something to act on.
            assertTrue(expected.getMessage().contains("Mars"));
        }
        // an empty cart has nothing to pay
        try {
            // With 9 as the last argument the cart has no rows, and pricing refuses to run even
            // without an address.
            new ShoppingCartSourceImpl(DOLLARS, 4, 9).getPaymentDetails(new SAddressInputValue.Address());
            fail();
        } catch (PaymentDetails.InsufficientPaymentInfoException expected) {
            assertEquals("Lacks payment items to calculate payment amount", expected.getMessage());
        }
    }

    /**
     * Holds two shipping rows, US from 0 to 50 costing 5 and a row with an empty country code from
     * 0 to 1000 costing 20, plus one tax row of 7.5 for US and CA.
     */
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
        // Only the environment text differs between the two parses, and "live" turns the sandbox
        // flag off.
        assertFalse(PaypalSettings.parseJson(paypalJson("live")).isSandbox());
        assertEquals("USD", settings.getCurrency());
        assertEquals("APP-1", settings.getLiveAppId());

        // An order of 30 in the US falls within the US range of 0 to 50, so shipping is 5.
        assertEquals(5, settings.getShippingByCountryCode("US", "30"), 0);
        // CA has no row of its own, so the row with the empty country code and a range of 0 to
        // 1000 applies and gives 20.
        assertEquals(20, settings.getShippingByCountryCode("CA", "30"), 0);
        // At 2000 the order is outside both ranges, so no shipping is charged at all.
        assertEquals(0, settings.getShippingByCountryCode("US", "2000"), 0);
        // A rate of 7.5 percent of 80 gives 6, compared with a tolerance for floating point.
        assertEquals(6, settings.getTaxByCountryCode("US", "CA", "80"), 1e-9);
        // NY has no tax row, and no catch-all tax row exists, so the tax is 0.
        assertEquals(0, settings.getTaxByCountryCode("US", "NY", "80"), 0);
    }

    @Test
    public void aPaidMembershipOpensTheLoginWhenNobodyIsLoggedIn() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        // With an auto-assigned membership and btn_pay listed as a purchase item, a completed
        // payment needs a logged-in member.
        app.getAsJsonObject("config").addProperty("memberType", "autoAssigned");
        app.getAsJsonObject("config").add("purchaseItemIds", JsonParser.parseString("['btn_pay']"));
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getAbsoluteFile().getParentFile());
        AppLoadTest.launch();
        ActivityController<? extends Activity> window = StartApp.startNextActivity();
        // the checkout screen covers the window and answers
        window.pause().saveInstanceState(new Bundle()).stop();
        // The result arrives while the window is stopped, so the login can only be shown once the
        // window comes back.
        new ResultDelegate("btn_pay").onPaymentSucceeded("AP-1", "COMPLETED");
        window.restart().resume();
        // Runs the work posted to the main looper during resume, so the dialog exists before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        DialogFragment login = (DialogFragment) window.get().getFragmentManager().findFragmentByTag("LoginFragment");
        assertTrue(login.getDialog().isShowing());
    }
}
