package com.solrafen.snappii.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.paypal.android.MEP.MEPAddress;
import com.paypal.android.MEP.MEPAmounts;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.config.PaymentSettings;
import com.solrafen.snappii.payments.paypal.UserPaymentAjuster;
import com.solrafen.snappii.payments.sources.ShoppingCartSourceImpl;
import com.solrafen.snappii.payments.stripe.StripeCard;
import com.solrafen.snappii.values.SAddressInputValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class CartAndCheckoutTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static final PaymentSettings DOLLARS = new Gson().fromJson("{currency:'USD',currencySymbol:'$'}", PaymentSettings.class);

    private static SAddressInputValue.Address address(String country, String state) {
        return new Gson().fromJson("{country:'" + country + "',state:'" + state + "'}", SAddressInputValue.Address.class);
    }

    @Test
    public void theCartsRowsArePricedWithTheServersTaxAndShipping() throws Exception {
        AppLoadTest.launch();
        PaymentDetails details = new ShoppingCartSourceImpl(DOLLARS, 4, 7).getPaymentDetails(address("United States", "California"));
        assertEquals(2, details.getPaymentItems().size());
        assertEquals("Green tea (2 - $9.00)", details.getPaymentItems().get(0).getDescription());
        assertEquals(new BigDecimal("12.00"), details.getSubtotal());
        assertEquals(new BigDecimal("0.87"), details.getTaxAmount());
        assertEquals(new BigDecimal("17.87"), details.getTotal());

        // no address: no tax or shipping
        PaymentDetails noAddress = new ShoppingCartSourceImpl(DOLLARS, 4, 7).getPaymentDetails(new SAddressInputValue.Address());
        assertEquals(new BigDecimal("12.00"), noAddress.getTotal());
        try {
            new ShoppingCartSourceImpl(DOLLARS, 4, 7).getPaymentDetails(address("Mars", "North"));
            fail();
        } catch (PaymentDetails.WrongAddressException expected) {
            assertTrue(expected.getMessage().contains("Mars"));
        }
        // an empty cart has nothing to pay
        try {
            new ShoppingCartSourceImpl(DOLLARS, 4, 9).getPaymentDetails(new SAddressInputValue.Address());
            fail();
        } catch (PaymentDetails.InsufficientPaymentInfoException expected) {
            assertEquals("Lacks payment items to calculate payment amount", expected.getMessage());
        }
    }

    @Test
    public void onceTheBuyersAddressIsKnownPayPalsShippingAndTaxComeFromTheSettingsTables() throws Exception {
        AppLoadTest.launch();
        MEPAddress california = new MEPAddress();
        california.setCountrycode("US");
        california.setState("CA");
        MEPAmounts amounts = new UserPaymentAjuster(true, true).adjustAmount(california, "USD", "80", "0", "0");
        assertEquals(5, amounts.getShipping().doubleValue(), 0);
        assertEquals(5.8, amounts.getTax().doubleValue(), 1e-9);
        MEPAmounts untaxed = new UserPaymentAjuster(true, false).adjustAmount(california, "USD", "200", "0", "0");
        assertEquals(0, untaxed.getShipping().signum() + untaxed.getTax().signum());
    }

    @Test
    public void aStripeCardCopiesAnotherButNotRememberingAndReadsItsDateFromText() {
        StripeCard typed = new StripeCard();
        typed.setNumber("4242424242424242");
        typed.setExpMonth("12");
        typed.setExpYear("2031");
        typed.setRememberCard(true);
        StripeCard copy = new StripeCard(typed);
        assertEquals("4242424242424242", copy.getNumber());
        assertEquals(12, copy.getExpMonth());
        assertEquals(2031, copy.getExpYear());
        assertEquals(false, copy.isRememberCard());

        typed.setExpMonth("December");
        assertEquals(0, typed.getExpMonth());
    }
}
