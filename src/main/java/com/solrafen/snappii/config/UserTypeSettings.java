package com.solrafen.snappii.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Which types of user may see a control.
 */
public class UserTypeSettings {
    /**
     * Every type of user.
     */
    public static final UserTypeSettings ALL = new UserTypeSettings();

    /**
     * The types of user who see the control; none listed means every type, a user who isn't logged
     * in too.
     */
    @SerializedName("userTypes")
    private List<String> userTypes;

    public boolean isAllowed(String userType) {
        return userTypes == null || userTypes.isEmpty() || userTypes.contains(userType);
    }
}
