package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.config.controls.SubscriptionButton;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks the window to offer the app's subscriptions that the user doesn't own; a purchase made
 * there is the button's.
 */
public class SubscriptionButtonClick implements Executor {
    private final SubscriptionButton button;

    /**
     * @param context the window that shows the offer
     */
    public SubscriptionButtonClick(SubscriptionButton button, Context context) {
        this.button = button;
    }

    @Override
    public void execute() {
        EventBus.getDefault().post(new BusMessages.NeedIapSubscription(button.getControlId()));
    }
}
