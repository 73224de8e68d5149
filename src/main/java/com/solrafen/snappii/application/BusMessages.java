package com.solrafen.snappii.application;

import android.location.Address;
import android.location.Location;

import com.solrafen.snappii.config.UserLoginInfo;

/**
 * The events that the app posts on the default EventBus.
 */
public final class BusMessages {
    private BusMessages() {
    }

    /**
     * The user's location changed; the address is null when it couldn't be looked up.
     */
    public static class UpdateLocation {
        public final Location location;
        public final Address address;

        public UpdateLocation(Location location, Address address) {
            this.location = location;
            this.address = address;
        }
    }

    /**
     * A user logged in, or EMPTY_USER when the user logged out.
     */
    public static class UserInfoChanged {
        public final UserLoginInfo userInfo;

        public UserInfoChanged(UserLoginInfo userInfo) {
            this.userInfo = userInfo;
        }
    }
}
