/*
 * Builds and carries the customListOperation command. The Builder collects the operation name, ids
 * and optional clauses. Its build fills the command's parameter map, which is what goes to the
 * server, with ResultResponse as the answer type. The command holds no state beyond that map.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.ResultResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs a custom operation, by its name, on a data source's list on the server: the set clause
 * holds the values of the row it works on, the input clause the form's values by control name
 * (both JSON objects).
 */
public class CustomListOperationCommand extends BaseApiRequest<ResultResponse> {
    /**
     * A HashMap, so the parameters keep no particular order.
     */
    private final Map<String, Object> params = new HashMap<>();

    @Override
    public Class<ResultResponse> getResponseType() {
        return ResultResponse.class;
    }

    @Override
    public String getCommand() {
        return "customListOperation";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder extends CommandBuilder<CustomListOperationCommand> {
        private final String operationName;
        /**
         * The three ids default to 0 and are always sent, so an unset id goes out as 0.
         */
        private int userId;
        private int appDbId;
        private int dataSourceId;
        private String setClause;
        private String inputClause;
        private String deviceId;
        private String userInfo;

        public Builder(String operationName) {
            this.operationName = operationName;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder setAppDbId(int appDbId) {
            this.appDbId = appDbId;
            return this;
        }

        public Builder setDataSourceId(int dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder setSetClause(String setClause) {
            this.setClause = setClause;
            return this;
        }

        public Builder setInputClause(String inputClause) {
            this.inputClause = inputClause;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setUserInfo(String userInfo) {
            this.userInfo = userInfo;
            return this;
        }

        @Override
        protected CustomListOperationCommand createNewCommand() {
            return new CustomListOperationCommand();
        }

        @Override
        public CustomListOperationCommand build() {
            // super.build puts command, compression and appState first. Compression is 0 here
            // because setCompressed is never called on the new command, and appState is left out
            // because getAppState returns null.
            CustomListOperationCommand command = super.build();
            Map<String, Object> params = command.getParams();
            params.put("operationName", operationName);
            params.put("userId", userId);
            params.put("appDbId", appDbId);
            params.put("dataSourceId", dataSourceId);
            // Each of these four goes in only when set, so a null clause is absent rather than
            // sent as null.
            addNotNullParam("setClause", setClause, params);
            addNotNullParam("inputClause", inputClause, params);
            addNotNullParam("deviceId", deviceId, params);
            addNotNullParam("userInfo", userInfo, params);
            return command;
        }

        @Override
        protected String getAppState() {
            // Null, so no appState parameter is ever added to this command.
            return null;
        }
    }
}
