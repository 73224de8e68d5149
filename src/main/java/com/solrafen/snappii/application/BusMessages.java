package com.solrafen.snappii.application;

import android.location.Address;
import android.location.Location;

import com.solrafen.snappii.application.configloader.ConfigVersion;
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

    /**
     * The app loaded: its module is published on SnappiiApplication.
     */
    public static class AppLoadedMessage {
        public final SnappiiAppModule appModule;

        public AppLoadedMessage(SnappiiAppModule appModule) {
            this.appModule = appModule;
        }
    }

    /**
     * The app's config changed on its server: a newer version of the app can be loaded.
     */
    public static class RefreshAppRequestEvent {
        public final long appId;
        public final int appBranch;
        public final ConfigVersion version;
        public final String appName;

        public RefreshAppRequestEvent(long appId, int appBranch, ConfigVersion version, String appName) {
            this.appId = appId;
            this.appBranch = appBranch;
            this.version = version;
            this.appName = appName;
        }
    }

    /**
     * Loading the app failed.
     */
    public static class AppLoadError {
        public final SnappiiAppModule appModule;
        public final AppLoadRequest request;
        public final Exception error;

        public AppLoadError(SnappiiAppModule appModule, AppLoadRequest request, Exception error) {
            this.appModule = appModule;
            this.request = request;
            this.error = error;
        }
    }
}
