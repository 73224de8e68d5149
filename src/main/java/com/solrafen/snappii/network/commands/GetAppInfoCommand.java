/*
 * Builds the getAppInfo command, whose answer reads as AppInfoResponse. The Builder takes the app
 * id up front and fills the command's parameter map after the shared command and compression
 * entries.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.AppInfoResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server for an app's info: its version, whether it is active and its trial state.
 */
public class GetAppInfoCommand extends BaseApiRequest<AppInfoResponse> {
    private final Map<String, Object> params = new HashMap<>();

    @Override
    public Class<AppInfoResponse> getResponseType() {
        return AppInfoResponse.class;
    }

    @Override
    public String getCommand() {
        return "getAppInfo";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder extends CommandBuilder<GetAppInfoCommand> {
        /**
         * Required by the constructor and sent as a long; userId and deviceId are optional
         * setters.
         */
        private final long appId;
        private int userId;
        private String deviceId;

        public Builder(long appId) {
            this.appId = appId;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        @Override
        protected GetAppInfoCommand createNewCommand() {
            return new GetAppInfoCommand();
        }

        @Override
        public GetAppInfoCommand build() {
            GetAppInfoCommand command = super.build();
            Map<String, Object> params = command.getParams();
            params.put("appId", appId);
            // Always sent; a builder without setUserId sends 0.
            params.put("userId", userId);
            // Omitted when null, unlike userId.
            addNotNullParam("deviceId", deviceId, params);
            return command;
        }

        @Override
        protected String getAppState() {
            // Null keeps appState out of the parameters, so the map holds command, compression 0,
            // appId, userId and, if set, deviceId.
            return null;
        }
    }
}
