/*
 * Builds the logoutOAuth call, which expects a ResultResponse. It shares ILogoutCommand with the
 * plain logout, so callers can hold either one. The builder's build takes the command from the
 * base builder and then fills its map. The user id always goes in; the data source, consumer and
 * device ids go through addNotNullParam.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.ResultResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Ends the user's OAuth registration with a data source's provider on the server.
 */
public class LogoutOAuthCommand extends BaseApiRequest<ResultResponse> implements ILogoutCommand {
    private final Map<String, Object> params = new HashMap<>();

    @Override
    public Class<ResultResponse> getResponseType() {
        return ResultResponse.class;
    }

    @Override
    public String getCommand() {
        return "logoutOAuth";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder<T extends LogoutOAuthCommand> extends CommandBuilder<LogoutOAuthCommand> {
        private int userId;
        /**
         * An Integer, not an int, so it stays null until setDatasourceId is called and can go
         * through addNotNullParam. userId, an int, defaults to 0 instead.
         */
        private Integer dataSourceId;
        private String consumerId;
        private String deviceId;

        public Builder<T> setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder<T> setDatasourceId(int dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder<T> setConsumerId(String consumerId) {
            this.consumerId = consumerId;
            return this;
        }

        public Builder<T> setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        @Override
        protected LogoutOAuthCommand createNewCommand() {
            // Gives a new command with an empty params map on each call.
            return new LogoutOAuthCommand();
        }

        @Override
        public LogoutOAuthCommand build() {
            LogoutOAuthCommand command = super.build();
            Map<String, Object> params = command.getParams();
            // Always present: a builder with no setUserId call sends userId 0.
            params.put("userId", userId);
            addNotNullParam("dataSourceId", dataSourceId, params);
            addNotNullParam("consumerId", consumerId, params);
            addNotNullParam("deviceId", deviceId, params);
            return command;
        }

        @Override
        protected String getAppState() {
            // No app state is sent with this call.
            return null;
        }
    }
}
