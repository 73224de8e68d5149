package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import com.solrafen.snappii.application.BusMessages;

import org.greenrobot.eventbus.EventBus;

/**
 * The action of a control that needs a subscription the user doesn't hold: the window is asked to
 * offer the app's subscriptions for it, in place of the control's own action.
 */
public class NeedSubscriptionListener implements Executor {
    private final String controlId;

    public NeedSubscriptionListener(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void execute() {
        EventBus.getDefault().post(new BusMessages.NeedIapSubscription(controlId));
    }
}
