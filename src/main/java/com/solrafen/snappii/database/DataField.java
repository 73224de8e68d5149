package com.solrafen.snappii.database;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

/**
 * A field of a data source: its id and the type of its values ("text", "numeric", "date", ...).
 */
public class DataField {
    public static final String USER_ID = "snappii_userid";
    public static final String PRIMARY_KEY = "snappii_primary_key";
    public static final String LAST_UPDATE = "snappii_last_update";
    public static final String IS_DELETED = "snappii_is_deleted";

    @SerializedName("id")
    private String id;
    @SerializedName("fieldType")
    private String fieldType = "text";
    @SerializedName("hidden")
    private boolean hidden;
    @SerializedName("name")
    private String name;

    /**
     * The fields that every row has, which the app's server and the device keep by themselves.
     */
    public static List<String> getSystemFields() {
        return Arrays.asList(USER_ID, PRIMARY_KEY, LAST_UPDATE, IS_DELETED);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * What the field is called on screen; its id when the config names it no other way.
     */
    public String getName() {
        return name != null ? name : id;
    }

    public String getFieldType() {
        return fieldType;
    }

    /**
     * Whether the field is kept out of the app's forms and lists.
     */
    public boolean isHidden() {
        return hidden;
    }
}
