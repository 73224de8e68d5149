package com.solrafen.snappii.config;

/**
 * Which types of user may see a control.
 */
public class UserTypeSettings {
    /**
     * Every type of user.
     */
    public static final UserTypeSettings ALL = new UserTypeSettings();
}
