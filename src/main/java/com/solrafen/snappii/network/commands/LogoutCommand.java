/*
 * Builds the logout call for the server. The command names itself "logout", expects a
 * ResultResponse, and carries its values in a map that the builder fills. build takes the command
 * from the base builder's build, then adds the app id and platform, and passes the device and user
 * ids to addNotNullParam.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.ResultResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs the user out of the app on the server.
 */
public class LogoutCommand extends BaseApiRequest<ResultResponse> implements ILogoutCommand {
    /**
     * Starts empty; the builder's build fills it after the command exists.
     */
    private final Map<String, Object> params = new HashMap<>();

    @Override
    public Class<ResultResponse> getResponseType() {
        return ResultResponse.class;
    }

    @Override
    public String getCommand() {
        return "logout";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder<T extends LogoutCommand> extends CommandBuilder<LogoutCommand> {
        /**
         * appId and platform are primitives, so a builder whose setters are never called still
         * sends appId 0 and platform 0.
         */
        private long appId;
        private String deviceId;
        private int platform;
        private String userId;

        public Builder<T> setAppId(long appId) {
            this.appId = appId;
            return this;
        }

        public Builder<T> setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * The device's platform: 2 is Android.
         */
        public Builder<T> setPlatform(int platform) {
            this.platform = platform;
            return this;
        }

        /**
         * The user's guid.
         */
        public Builder<T> setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        @Override
        protected LogoutCommand createNewCommand() {
            // Gives a new command with an empty params map on each call.
            return new LogoutCommand();
        }

        @Override
        public LogoutCommand build() {
            LogoutCommand command = super.build();
            Map<String, Object> params = command.getParams();
            // These two are put unconditionally, unlike the two String ids below, which go through
            // addNotNullParam and stay null when their setters aren't called.
            params.put("appId", appId);
            params.put("platform", platform);
            addNotNullParam("deviceId", deviceId, params);
            addNotNullParam("userId", userId, params);
            return command;
        }

        @Override
        protected String getAppState() {
            // Logout passes no app state, so this returns null.
            return null;
        }
    }
}
