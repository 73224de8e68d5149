/*
 * Holds a listed business's name and addresses as Gson reads them from the config's JSON.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A business that the app lists, with its places.
 */
public class Business {
    @SerializedName("name")
    private String name;
    /**
     * Starts empty, so a business whose JSON has no "addresses" key gives an empty list rather
     * than null.
     */
    @SerializedName("addresses")
    private List<Address> addresses = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<Address> getAddresses() {
        return addresses;
    }
}
