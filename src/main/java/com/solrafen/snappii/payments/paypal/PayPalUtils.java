/*
 * Builds PayPal payments and works out shipping and tax from the PayPal settings in the
 * application config. The settings are fetched again on every call, so nothing is cached between
 * calls. getPayment turns invoice items into a payment and switches on the PayPalMEP flags that
 * PayPal needs to ask for adjusted amounts. getShipping and getTax wrap the settings' double
 * lookups as BigDecimal for UserPaymentAjuster. getShippingTaxArray does the same two lookups for
 * the device's stored address, after converting the state name into its code.
 */
package com.solrafen.snappii.payments.paypal;

import android.location.Address;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.utils.Utils;

import java.math.BigDecimal;

import timber.log.Timber;

public class PayPalUtils {

    /**
     * Builds a simple payment whose subtotal is the sum of the items' total prices. For example,
     * items of 2.50 and 1.25 give 3.75. With no items the invoice is empty and the subtotal is
     * zero. It also changes payPal when either fee applies.
     */
    public static PayPalPayment getPayment(PayPal payPal, boolean hasShippingEnabled, boolean hasTaxEnabled, PayPalInvoiceItem... itemList) {
        // Settings come from the application config on every call, so a config change shows up in
        // the next payment; getPaypalSettings() must return a non-null value or the setters below
        // throw.
        Config config = SnappiiApplication.getConfig();
        PaypalSettings paypalSettings = config.getPaypalSettings();
        PayPalPayment newPayment = new PayPalPayment();
        newPayment.setPaymentType(0);
        newPayment.setCurrencyType(paypalSettings.getCurrency());
        newPayment.setRecipient(paypalSettings.getMerchantPaypalId());
        newPayment.setMerchantName(paypalSettings.getMerchantName());
        newPayment.setCustomID(Utils.guid());
        newPayment.setIpnUrl("http://www.ipn-host.example");
        PayPalInvoiceData invoice = new PayPalInvoiceData();
        // Each item goes into the invoice and into the running sum in the same order, so the
        // invoice and the subtotal always cover the same items.
        BigDecimal totalPrice = BigDecimal.ZERO;
        for (PayPalInvoiceItem paymentItem : itemList) {
            invoice.add(paymentItem);
            totalPrice = totalPrice.add(paymentItem.getTotalPrice());
        }
        // Tax is looked up by the buyer's address, so shipping is switched on even when only tax
        // is enabled. This method only ever turns these flags on for payPal and never clears them.
        if (hasShippingEnabled || hasTaxEnabled) {
            payPal.setShippingEnabled(true);
            payPal.setDynamicAmountCalculationEnabled(true);
        }
        newPayment.setInvoiceData(invoice);
        newPayment.setSubtotal(totalPrice);
        return newPayment;
    }

    /**
     * A zero from the lookup means no matching row or a lookup error, and it becomes
     * BigDecimal.ZERO. Any other value is wrapped with new BigDecimal(double), which keeps the
     * double's exact binary value, so 4.99 comes out with many more digits than two.
     */
    public static BigDecimal getShipping(String countryCode, String amount) {
        double shipping = SnappiiApplication.getConfig().getPaypalSettings().getShippingByCountryCode(countryCode, amount);
        return shipping == 0 ? BigDecimal.ZERO : new BigDecimal(shipping);
    }

    /**
     * Tax uses the same conversion: the settings return amount times rate / 100 or 0, and zero
     * becomes BigDecimal.ZERO.
     */
    public static BigDecimal getTax(String countryCode, String state, String amount) {
        double amountTax = SnappiiApplication.getConfig().getPaypalSettings().getTaxByCountryCode(countryCode, state, amount);
        return amountTax == 0 ? BigDecimal.ZERO : new BigDecimal(amountTax);
    }

    /**
     * Returns {shipping, tax} for the device's stored address, both computed from the same amount
     * string and not gated by any enabled flags. It returns null when the application has no
     * address or when any step throws, so callers must check for null before indexing.
     */
    public static double[] getShippingTaxArray(String amount) {
        try {
            Address addr = SnappiiApplication.getInstance().getAddress();
            if (addr != null) {
                String countryCode = addr.getCountryCode();
                // Tax rows are matched on the state code, so the address's admin-area name is
                // turned into its two-letter form first. A name outside the list gives null, and
                // the tax lookup then yields 0; a null admin area throws here, and the method
                // returns null.
                String stateCode = getCodeByStateName(addr.getAdminArea());
                PaypalSettings settings = SnappiiApplication.getConfig().getPaypalSettings();
                double ship = settings.getShippingByCountryCode(countryCode, amount);
                double tax = settings.getTaxByCountryCode(countryCode, stateCode, amount);
                return new double[]{ship, tax};

            }
        } catch (Exception exc) {
            Timber.e(exc, "On coordinates to address convert");
        }
        return null;
    }

    /**
     * Maps a full US state, DC or territory name to its two-letter code by exact, case-sensitive
     * comparison: "New York" gives "NY", but "new york" or "NY" gives null. A null name throws
     * NullPointerException at the first comparison.
     */
    public static String getCodeByStateName(String stateName) {
        if (stateName.equals("Alabama")) return "AL";
        if (stateName.equals("Alaska")) return "AK";
        if (stateName.equals("Arizona")) return "AZ";
        if (stateName.equals("Arkansas")) return "AR";
        if (stateName.equals("California")) return "CA";
        if (stateName.equals("Colorado")) return "CO";
        if (stateName.equals("Connecticut")) return "CT";
        if (stateName.equals("Delaware")) return "DE";
        if (stateName.equals("Florida")) return "FL";
        if (stateName.equals("Georgia")) return "GA";
        if (stateName.equals("Hawaii")) return "HI";
        if (stateName.equals("Idaho")) return "ID";
        if (stateName.equals("Illinois")) return "IL";
        if (stateName.equals("Indiana")) return "IN";
        if (stateName.equals("Iowa")) return "IA";
        if (stateName.equals("Kansas")) return "KS";
        if (stateName.equals("Kentucky")) return "KY";
        if (stateName.equals("Louisiana")) return "LA";
        if (stateName.equals("Maine")) return "ME";
        if (stateName.equals("Maryland")) return "MD";
        if (stateName.equals("Massachusetts")) return "MA";
        if (stateName.equals("Michigan")) return "MI";
        if (stateName.equals("Minnesota")) return "MN";
        if (stateName.equals("Mississippi")) return "MS";
        if (stateName.equals("Missouri")) return "MO";
        if (stateName.equals("Montana")) return "MT";
        if (stateName.equals("Nebraska")) return "NE";
        if (stateName.equals("Nevada")) return "NV";
        if (stateName.equals("New Hampshire")) return "NH";
        if (stateName.equals("New Jersey")) return "NJ";
        if (stateName.equals("New Mexico")) return "NM";
        if (stateName.equals("New York")) return "NY";
        if (stateName.equals("North Carolina")) return "NC";
        if (stateName.equals("North Dakota")) return "ND";
        if (stateName.equals("Ohio")) return "OH";
        if (stateName.equals("Oklahoma")) return "OK";
        if (stateName.equals("Oregon")) return "OR";
        if (stateName.equals("Pennsylvania")) return "PA";
        if (stateName.equals("Rhode Island")) return "RI";
        if (stateName.equals("South Carolina")) return "SC";
        if (stateName.equals("South Dakota")) return "SD";
        if (stateName.equals("Tennessee")) return "TN";
        if (stateName.equals("Texas")) return "TX";
        if (stateName.equals("Utah")) return "UT";
        if (stateName.equals("Vermont")) return "VT";
        if (stateName.equals("Virginia")) return "VA";
        if (stateName.equals("Washington")) return "WA";
        if (stateName.equals("West Virginia")) return "WV";
        if (stateName.equals("Wisconsin")) return "WI";
        if (stateName.equals("Wyoming")) return "WY";
        if (stateName.equals("American Samoa")) return "AS";
        if (stateName.equals("District of Columbia")) return "DC";
        if (stateName.equals("Federated States of Micronesia")) return "FM";
        if (stateName.equals("Guam")) return "GU";
        if (stateName.equals("Marshall Islands")) return "MH";
        if (stateName.equals("Northern Mariana Islands")) return "MP";
        if (stateName.equals("Palau")) return "PW";
        if (stateName.equals("Puerto Rico")) return "PR";
        if (stateName.equals("Virgin Islands")) return "VI";
        return null;
    }
}
