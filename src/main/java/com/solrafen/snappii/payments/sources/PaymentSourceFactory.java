package com.solrafen.snappii.payments.sources;

import com.solrafen.snappii.config.PaymentSettings;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.values.SFormValue;

/**
 * Picks where a payment form's items come from.
 */
public final class PaymentSourceFactory {
    private PaymentSourceFactory() {
    }

    /**
     * The user's shopping cart when the form names its data source, otherwise the form's own
     * inputs.
     */
    public static PaymentSourceImpl getChoiceSourceImpl(PaymentSettings paymentSettings, PaymentControl paymentForm,
                                                        SFormValue formValue, int userId) {
        if (paymentForm.getShoppingCartDataSourceId() != null) {
            return new ShoppingCartSourceImpl(paymentSettings, paymentForm.getShoppingCartDataSourceId(), userId);
        }
        return new FormSourceImpl(paymentSettings, paymentForm, formValue);
    }
}
