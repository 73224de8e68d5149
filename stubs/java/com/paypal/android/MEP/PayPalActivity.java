package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for PayPal's checkout screen: it pays nothing. It tells the app's result delegate that
 * the payment was cancelled and closes as cancelled.
 */
public class PayPalActivity extends Activity {
    /** The payment that the screen was started for. */
    public static final String EXTRA_PAYMENT = "com.paypal.android.MEP.PAYMENT";
    static final String EXTRA_RESULT_DELEGATE = "com.paypal.android.MEP.RESULT_DELEGATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalResultDelegate delegate = (PayPalResultDelegate) getIntent().getSerializableExtra(EXTRA_RESULT_DELEGATE);
        if (delegate != null) {
            delegate.onPaymentCanceled("Canceled");
        }
        setResult(RESULT_CANCELED);
        finish();
    }
}
