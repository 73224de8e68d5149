package com.solrafen.snappii.values;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.StringUtils;

import java.util.Map;

/**
 * A postal address that the user typed.
 */
public class SAddressInputValue extends SValue {
    /**
     * The address's parts.
     */
    public static class Address {
        @SerializedName("street")
        private String street;
        @SerializedName("city")
        private String city;
        @SerializedName("state")
        private String state;
        @SerializedName("zip")
        private String zip;
        @SerializedName("country")
        private String country;

        public String getCountry() {
            return country;
        }

        public String getState() {
            return state;
        }

        /**
         * True when no part is filled in.
         */
        public boolean isEmpty() {
            return StringUtils.isAllBlank(street, city, state, zip, country);
        }
    }

    @SerializedName("address")
    private Address address;

    public SAddressInputValue() {
    }

    /**
     * The address of an entry of the user's addresses: its parts are the entry's fields of their
     * names.
     */
    public SAddressInputValue(Map<String, String> fields) {
        address = new Address();
        address.street = fields.get("street");
        address.city = fields.get("city");
        address.state = fields.get("state");
        address.zip = fields.get("zip");
        address.country = fields.get("country");
    }

    /**
     * The address typed; null before the user typed one.
     */
    public Address getAddress() {
        return address;
    }
}
