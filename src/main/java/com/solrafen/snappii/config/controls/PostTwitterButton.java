package com.solrafen.snappii.config.controls;

/**
 * A button that posts to Twitter.
 */
public class PostTwitterButton extends SocialPostButton {
}
