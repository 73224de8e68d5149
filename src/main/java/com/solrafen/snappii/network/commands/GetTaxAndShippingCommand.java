/*
 * Builds the parameter map of a getTaxAndShipping call. The builder takes the app id when it is
 * created, and the amount, country and state through chained setters. build copies them into a new
 * command's map under fixed keys, beside the command name. The command itself only exposes that
 * map.
 */
package com.solrafen.snappii.network.commands;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server for the tax and shipping of an amount sent to a country and state; its answer is
 * {"result": {"shippingAmount", "taxAmount"}}.
 */
public class GetTaxAndShippingCommand {
    /**
     * This is the command's own live map, not a copy. getParams hands it out, so a caller can
     * still add or change entries after build.
     */
    private final Map<String, Object> params = new HashMap<>();

    public Map<String, Object> getParams() {
        return params;
    }

    public static class GetTaxAndShippingCommandBuilder {
        private final String appId;
        private BigDecimal amount;
        private String countryName;
        private String stateName;

        public GetTaxAndShippingCommandBuilder(String appId) {
            this.appId = appId;
        }

        public GetTaxAndShippingCommandBuilder setAmount(BigDecimal amount) {
            this.amount = amount;
            return this;
        }

        public GetTaxAndShippingCommandBuilder setCountryName(String countryName) {
            this.countryName = countryName;
            return this;
        }

        public GetTaxAndShippingCommandBuilder setStateName(String stateName) {
            this.stateName = stateName;
            return this;
        }

        public GetTaxAndShippingCommand build() {
            GetTaxAndShippingCommand command = new GetTaxAndShippingCommand();
            // All five entries go in even when a setter was never called, so the map always holds
            // five keys. Unset values are stored as null, which HashMap accepts.
            command.params.put("command", "getTaxAndShipping");
            command.params.put("appId", appId);
            command.params.put("amount", amount);
            command.params.put("countryName", countryName);
            command.params.put("stateName", stateName);
            return command;
        }
    }
}
