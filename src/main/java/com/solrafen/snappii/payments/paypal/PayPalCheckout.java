package com.solrafen.snappii.payments.paypal;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.payments.PaymentDetails;
import com.solrafen.snappii.payments.PaymentItem;
import com.solrafen.snappii.payments.sources.PaymentSourceFactory;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Pays for a payment form's items through PayPal. In the background it reads the form's payment
 * details as the form's amount formulas do: its items, and the tax and shipping to the form's
 * address. Then it makes them a PayPal payment with the app's PayPal settings and starts PayPal's
 * checkout screen, whose result the window gets by REQUEST_CODE. Without an address on the form,
 * PayPal asks the buyer for one and UserPaymentAjuster adds the settings' shipping and tax.
 */
public class PayPalCheckout extends AsyncTask<Void, Void, PaymentDetails> {
    /** The request that the window knows PayPal's result by. */
    public static final int REQUEST_CODE = 1488;

    private final Activity activity;
    private final PaymentControl form;
    private final SFormValue formValue;
    private String error;

    public PayPalCheckout(Activity activity, PaymentControl form, SFormValue formValue) {
        this.activity = activity;
        this.form = form;
        this.formValue = formValue;
    }

    /**
     * Null, with the user told why in onPostExecute, when the app takes no PayPal payments or the
     * details can't be had.
     */
    @Override
    protected PaymentDetails doInBackground(Void... params) {
        Config config = SnappiiApplication.getConfig();
        if (config.getPaymentSettings() == null || config.getPaypalSettings() == null) {
            return null;
        }
        try {
            return PaymentSourceFactory.getChoiceSourceImpl(config.getPaymentSettings(), form, formValue,
                    SnappiiApplication.getInstance().getUserInfo().getID()).getPaymentDetails(getShippingAddress());
        } catch (IOException | PaymentDetails.InsufficientPaymentInfoException | PaymentDetails.WrongAddressException e) {
            Timber.e(e, "On the payment's details");
            error = e.getMessage();
            return null;
        }
    }

    /**
     * The form's first address, else an empty one.
     */
    private SAddressInputValue.Address getShippingAddress() {
        for (SValue value : formValue.getValues()) {
            if (value instanceof SAddressInputValue && ((SAddressInputValue) value).getAddress() != null) {
                return ((SAddressInputValue) value).getAddress();
            }
        }
        return new SAddressInputValue.Address();
    }

    @Override
    protected void onPostExecute(PaymentDetails details) {
        boolean buyersAddress = details != null && details.getShippingAddress() == null;
        PayPal payPal = details != null ? SnappiiApplication.getInstance().getPayPal(buyersAddress) : null;
        if (payPal == null) {
            Toast.makeText(activity, error != null ? error : Utils.getLocalString("paymentsNotSetUpMessage", "This app takes no payments."),
                    Toast.LENGTH_LONG).show();
            return;
        }
        List<PayPalInvoiceItem> items = new ArrayList<>();
        for (PaymentItem paymentItem : details.getPaymentItems()) {
            PayPalInvoiceItem item = new PayPalInvoiceItem();
            item.setName(paymentItem.getDescription());
            item.setTotalPrice(paymentItem.getPrice().multiply(new BigDecimal(paymentItem.getQuantity())));
            items.add(item);
        }
        PayPalPayment payment = PayPalUtils.getPayment(payPal, buyersAddress, buyersAddress, items.toArray(new PayPalInvoiceItem[0]));
        payment.getInvoiceData().setTax(details.getTaxAmount());
        payment.getInvoiceData().setShipping(details.getShippingAmount());
        activity.startActivityForResult(payPal.checkout(payment, activity, new UserPaymentAjuster(buyersAddress, buyersAddress),
                new ResultDelegate(form.getControlId())), REQUEST_CODE);
    }
}
