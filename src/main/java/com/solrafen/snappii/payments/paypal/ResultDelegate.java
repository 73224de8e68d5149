/*
 * Receives PayPal payment results: a success may open the login screen, while failures and
 * cancellations are only logged. The item id passed at construction is the only state, and a
 * success is checked against it to decide whether a login is needed.
 */
package com.solrafen.snappii.payments.paypal;

import android.app.Activity;

import com.paypal.android.MEP.PayPalResultDelegate;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.ui.fragments.LoginFragment;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class ResultDelegate implements PayPalResultDelegate, Serializable {
    private static final long serialVersionUID = 1L;
    private String itemId;

    public ResultDelegate(String itemId) {
        this.itemId = itemId;
    }

    @Override
    public void onPaymentSucceeded(String payKey, String paymentStatus) {
        try {
            Activity window = SnappiiApplication.getFormManager().getActivity();
            Config config = SnappiiApplication.getConfig();
            UserLoginInfo ui = SnappiiApplication.getInstance().getUserInfo();

            // Login is only prompted when members are auto-assigned, the paid item is in the
            // config's purchase list, and either no user is stored or its email is empty. Any
            // exception, including from a null email, is logged and ignored.
            if (config.getMemberType() != null &&
                    config.getMemberType().equals("autoAssigned")) {
                if (config.IsItemIdInPurchase(itemId)) {

                    if (ui == null || ui.getEmail().length() == 0) {
                        // under the checkout screen the window is stopped; the login shows on its return
                        window.getFragmentManager().beginTransaction()
                                .add(new LoginFragment(), LoginFragment.class.getSimpleName()).commitAllowingStateLoss();
                    }
                }
            }
        } catch (Exception exc) {
            Timber.e(exc, "On payment processing");
        }
    }

    @Override
    public void onPaymentFailed(String paymentStatus, String correlationID, String payKey,
                                String errorID, String errorMessage) {
        // The five failure fields are joined with commas in a fixed order; StringUtils.join writes
        // null fields as empty, so the positions stay aligned.
        final String errorDesc = StringUtils.join(new String[]{
                paymentStatus, correlationID, payKey, errorID, errorMessage}, ",");
        Timber.e("Paypal payment failed");
        Timber.e(errorDesc);
    }

    @Override
    public void onPaymentCanceled(String paymentStatus) {
        Timber.i("payment cancelled: " + paymentStatus);

    }

}
