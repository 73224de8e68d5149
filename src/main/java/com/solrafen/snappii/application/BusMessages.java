package com.solrafen.snappii.application;

import android.location.Address;
import android.location.Location;

import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.config.UserLoginInfo;

import java.util.List;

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
        public final UserLoginInfo loginInfo;

        public UserInfoChanged(UserLoginInfo loginInfo) {
            this.loginInfo = loginInfo;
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

    /**
     * The window is asked to show this tab.
     */
    public static class ChangeTab {
        public final String tabId;

        public ChangeTab(String tabId) {
            this.tabId = tabId;
        }
    }

    /**
     * The window is asked to close the app at once.
     */
    public static class ExitFromApplication {
    }

    /**
     * A form was opened or closed in the window.
     */
    public static class FormStackChanged {
    }

    /**
     * The user is to be logged out.
     */
    public static class LogoutUser {
    }

    /**
     * The control needs a subscription that the user buys in the app.
     */
    public static class NeedIapSubscription {
        public final String callerControlId;

        public NeedIapSubscription(String callerControlId) {
            this.callerControlId = callerControlId;
        }
    }

    /**
     * The control needs the app's own subscription, which its owner holds.
     */
    public static class NeedSnappiiSubscription {
    }

    /**
     * A form's submit that ran with no screen of its own ended: whether every action succeeded,
     * and the texts that its actions have for the user.
     */
    public static class FormSubmitResults {
        public final boolean success;
        public final List<String> messages;

        public FormSubmitResults(boolean success, List<String> messages) {
            this.success = success;
            this.messages = messages;
        }
    }

    /**
     * A queued submit waits for the user to sign in to the data source's OAuth provider.
     */
    public static class OAuthRegistrationEvent {
        public final Integer datasourceId;
        public final long submitTaskRecordId;

        public OAuthRegistrationEvent(Integer datasourceId, long submitTaskRecordId) {
            this.datasourceId = datasourceId;
            this.submitTaskRecordId = submitTaskRecordId;
        }
    }

    /**
     * The app is to be started again from its launcher.
     */
    public static class RefreshApplication {
    }

    /**
     * The app is to be loaded again from its launcher.
     */
    public static class ReloadApplication {
    }

    /**
     * The user chose to buy an item ("inapp") or a subscription ("subs") for a control.
     */
    public static class StartPurchaseEvent {
        public final String productId;
        public final String purchaseItemType;
        public final String callerControlId;

        public StartPurchaseEvent(String productId, String purchaseItemType, String callerControlId) {
            this.productId = productId;
            this.purchaseItemType = purchaseItemType;
            this.callerControlId = callerControlId;
        }
    }
}
