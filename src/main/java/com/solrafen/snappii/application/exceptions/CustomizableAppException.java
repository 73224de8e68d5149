package com.solrafen.snappii.application.exceptions;

/**
 * The app can't be used as it is now.
 */
public class CustomizableAppException extends Exception {
    public CustomizableAppException(String message) {
        super(message);
    }
}
