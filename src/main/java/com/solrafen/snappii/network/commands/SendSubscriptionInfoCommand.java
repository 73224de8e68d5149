/*
 * Builds the "sendSubscriptionInfo" API request that reports a store purchase for a user and
 * device. The builder takes the app database id and user id in its constructor and the other
 * fields through chained setters. build() takes the command from the base builder's build() and
 * writes each collected value into that command's params map under a fixed key. createNewCommand
 * marks each new command as compressed. getParams hands out the live map, so the map build() fills
 * is the same one the command later exposes.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.SubscriptionInfoResponse;

import java.util.HashMap;
import java.util.Map;

public class SendSubscriptionInfoCommand extends BaseApiRequest<SubscriptionInfoResponse> {

    /**
     * Starts empty for each command and is filled only by the builder's build().
     */
    private Map<String, Object> params = new HashMap<>();

    public Class<SubscriptionInfoResponse> getResponseType() {
        return SubscriptionInfoResponse.class;
    }

    public String getCommand() {
        return "sendSubscriptionInfo";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class SendSubscriptionInfoCommandBuilder extends CommandBuilder<SendSubscriptionInfoCommand> {

        private String storePurchaseId;
        private String snappiiProductId;
        private String productType;
        /**
         * An int, so it is never missing: if setDeviceType is never called, 0 is sent.
         */
        private int deviceType;
        private String deviceId;
        private String appDbId;
        private String userId;

        public SendSubscriptionInfoCommandBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        public SendSubscriptionInfoCommandBuilder setStorePurchaseId(String storePurchaseId) {
            this.storePurchaseId = storePurchaseId;
            return this;
        }

        public SendSubscriptionInfoCommandBuilder setSnappiiProductId(String snappiiProductId) {
            this.snappiiProductId = snappiiProductId;
            return this;
        }

        public SendSubscriptionInfoCommandBuilder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public SendSubscriptionInfoCommandBuilder setDeviceType(int deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public SendSubscriptionInfoCommandBuilder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        @Override
        public SendSubscriptionInfoCommand build() {
            // The writes below go into the map returned by getParams, which is the command's own
            // field, so they stay on the returned command.
            SendSubscriptionInfoCommand command = super.build();
            Map<String, Object> params = command.getParams();
            addNotNullParam("appDbId", appDbId, params);
            addNotNullParam("userId", userId, params);
            // Put directly rather than through addNotNullParam, since a primitive int can't be
            // null.
            params.put("deviceType", deviceType);
            addNotNullParam("deviceId", deviceId, params);
            addNotNullParam("storePurchaseId", storePurchaseId, params);
            addNotNullParam("snappiiProductId", snappiiProductId, params);
            addNotNullParam("productType", productType, params);

            return command;
        }

        @Override
        protected SendSubscriptionInfoCommand createNewCommand() {
            SendSubscriptionInfoCommand sendSubscriptionInfoCommand = new SendSubscriptionInfoCommand();
            sendSubscriptionInfoCommand.setCompressed(true);
            return sendSubscriptionInfoCommand;
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
