package com.solrafen.snappii.config;

/**
 * The message that a form asks to confirm before its submit.
 */
public class SubmitConfirmationSettings {
}
