package com.solrafen.snappii.config.controls;

/**
 * A button that posts to Facebook.
 */
public class PostFacebookButton extends SocialPostButton {
}
