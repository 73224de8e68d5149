/*
 * Turns the text of three form inputs (product id, price and quantity) into payment details of one
 * item, priced in the payment settings' currency and mode. getPaymentDetails reads each input
 * through text and hands the three strings to the inherited getPaymentItem. It reuses the product
 * id text as the item's description and then has the details compute their amount.
 * PaymentSourceFactory picks this source when the form names no shopping cart data source.
 */
package com.solrafen.snappii.payments.sources;

import com.solrafen.snappii.config.PaymentSettings;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.payments.PaymentDetails;
import com.solrafen.snappii.payments.PaymentItem;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.util.Collections;

/**
 * Payment source of one item that a payment form's inputs give: the product, its price and the
 * quantity, as typed.
 */
public class FormSourceImpl extends PaymentSourceImpl {
    private final PaymentControl paymentForm;
    private final SFormValue formValue;

    public FormSourceImpl(PaymentSettings paymentSettings, PaymentControl paymentForm, SFormValue formValue) {
        super(paymentSettings);
        this.paymentForm = paymentForm;
        this.formValue = formValue;
    }

    @Override
    public PaymentDetails getPaymentDetails(SAddressInputValue.Address shippingAddress)
            throws IOException, PaymentDetails.InsufficientPaymentInfoException, PaymentDetails.WrongAddressException {
        PaymentDetails paymentDetails = new PaymentDetails(paymentSettings.getCurrency(),
                paymentSettings.getCurrencySymbol(), paymentSettings.isLiveMode());
        // An empty address, as PayPalCheckout passes when the form has none, is not set, so these
        // details get no shipping address.
        if (!shippingAddress.isEmpty()) {
            paymentDetails.setShippingAddress(shippingAddress);
        }
        // Missing inputs reach getPaymentItem as "", never null. For example, a form with no
        // quantity control passes "" as the quantity.
        PaymentItem item = getPaymentItem(text(paymentForm.getProductIdControlId()),
                text(paymentForm.getPriceControlId()), text(paymentForm.getQuantityControlId()));
        paymentDetails.setPaymentItems(Collections.singletonList(item.setDescription(text(paymentForm.getProductIdControlId()))));
        // Called only once the address and the single item are set on the details.
        paymentDetails.calculatePaymentAmount();
        return paymentDetails;
    }

    private String text(String controlId) {
        // A null control id skips the lookup, and a missing value or null text also yields "".
        SValue value = controlId != null ? formValue.getValueByControlId(controlId) : null;
        return value != null && value.getTextValue() != null ? value.getTextValue() : "";
    }
}
