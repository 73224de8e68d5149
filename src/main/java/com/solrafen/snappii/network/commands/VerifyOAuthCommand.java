/*
 * Builds the "verifyOAuth" API request. The builder takes the API endpoint in its constructor and
 * an optional data source id, user id and device id through chained setters. build() takes the
 * command from the base builder's build(), sets the endpoint on it, and then fills that command's
 * live params map.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.VerifyOAuthResponse;

import java.util.HashMap;
import java.util.Map;

public class VerifyOAuthCommand extends BaseApiRequest<VerifyOAuthResponse> {

    private Map<String, Object> params = new HashMap<>();

    public Class<VerifyOAuthResponse> getResponseType() {
        return VerifyOAuthResponse.class;
    }

    public String getCommand() {
        return "verifyOAuth";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder extends CommandBuilder<VerifyOAuthCommand> {

        private String apiEndpoint;
        /**
         * Boxed, so an unset id stays null, unlike userId.
         */
        private Integer dataSourceId;
        /**
         * build() always puts this value into the params, so -1 is what gets sent when setUserId
         * is never called.
         */
        private int userId = -1;
        private String deviceId;

        public Builder(String apiEndpoint) {
            this.apiEndpoint = apiEndpoint;
        }

        public Builder setDataSourceId(Integer dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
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
        protected VerifyOAuthCommand createNewCommand() {
            return new VerifyOAuthCommand();
        }

        @Override
        public VerifyOAuthCommand build() {
            VerifyOAuthCommand cmd = super.build();
            cmd.setApiEndpoint(apiEndpoint);

            Map<String, Object> params = cmd.getParams();
            addNotNullParam("dataSourceId", dataSourceId, params);
            params.put("userId", userId);
            addNotNullParam("deviceId", deviceId, params);

            return cmd;
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
