package com.solrafen.snappii.config.controls;

/**
 * A button that offers the app's subscriptions, to buy in the app.
 */
public class SubscriptionButton extends SnappiiButton {
}
