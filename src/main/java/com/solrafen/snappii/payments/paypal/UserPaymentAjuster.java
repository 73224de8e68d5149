/*
 * Recomputes shipping and tax once PayPal knows the buyer's shipping address, using the table
 * lookups in PayPalUtils. The two flags are fixed at construction, and a disabled charge is set to
 * zero rather than left as PayPal sent it.
 */
package com.solrafen.snappii.payments.paypal;

import com.paypal.android.MEP.MEPAddress;
import com.paypal.android.MEP.MEPAmounts;
import com.paypal.android.MEP.MEPReceiverAmounts;
import com.paypal.android.MEP.PaymentAdjuster;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

import timber.log.Timber;

public class UserPaymentAjuster implements PaymentAdjuster, Serializable {

    private static final long serialVersionUID = 10077448L;
    private final boolean hasShippingEnabled;
    private final boolean hasTaxEnabled;

    public UserPaymentAjuster(boolean hasShippingEnabled, boolean hasTaxEnabled) {
        this.hasShippingEnabled = hasShippingEnabled;
        this.hasTaxEnabled = hasTaxEnabled;
    }

    /**
     * Changes each receiver's amounts in place, using that receiver's own payment amount, and
     * returns a new vector holding the same objects. With receivers at 30 and 40, each is matched
     * against the shipping ranges separately. Any exception returns null instead of a partial
     * list, but receivers already processed keep their changed values.
     */
    @Override
    public Vector<MEPReceiverAmounts> adjustAmountsAdvanced(MEPAddress shippingAddress, String currency, Vector<MEPReceiverAmounts> amounts) {
        Vector<MEPReceiverAmounts> res = null;
        try {
            String countryCode = shippingAddress.getCountrycode();
            String stateCode = shippingAddress.getState();
            res = new Vector<MEPReceiverAmounts>();

            for (int i = 0; i < amounts.size(); ++i) {
                MEPReceiverAmounts amount = amounts.get(i);
                BigDecimal shipping = BigDecimal.ZERO;
                BigDecimal tax = BigDecimal.ZERO;
                if (hasShippingEnabled) shipping = PayPalUtils.getShipping(countryCode, amount.amounts.getPaymentAmount().toString());

                if (hasTaxEnabled) tax = PayPalUtils.getTax(countryCode, stateCode, amount.amounts.getPaymentAmount().toString());
                amount.amounts.setShipping(shipping);
                amount.amounts.setTax(tax);
                res.add(amount);
            }
        } catch (Exception exc) {
            Timber.e(exc, "On adjustAmountsAdvanced");
            res = null;
        }
        return res;
    }

    /**
     * Single-receiver form: builds new amounts from the subtotal string and looks up shipping and
     * tax for it; a null address or any other exception returns null.
     */
    public MEPAmounts adjustAmount(
            MEPAddress shippingAddress, String currency,
            String subTotal, String stringTax, String stringShipping) {
        MEPAmounts mepAmount = null;
        try {
            String countryCode = shippingAddress.getCountrycode();
            String stateCode = shippingAddress.getState();

            mepAmount = new MEPAmounts();
            mepAmount.setPaymentAmount(subTotal);
            mepAmount.setCurrency(currency);

            BigDecimal shipping = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            if (hasShippingEnabled) shipping = PayPalUtils.getShipping(countryCode, subTotal);
            if (hasTaxEnabled) tax = PayPalUtils.getTax(countryCode, stateCode, subTotal);
            mepAmount.setShipping(shipping);
            mepAmount.setTax(tax);
        } catch (Exception exc) {
            Timber.e(exc, "On adjustAmount");
            mepAmount = null;
        }
        return mepAmount;
    }
}
