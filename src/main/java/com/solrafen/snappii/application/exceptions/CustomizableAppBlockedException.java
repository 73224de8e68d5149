package com.solrafen.snappii.application.exceptions;

/**
 * The app's owner blocked it: the server reports it inactive.
 */
public class CustomizableAppBlockedException extends CustomizableAppException {
    public CustomizableAppBlockedException(String message) {
        super(message);
    }
}
