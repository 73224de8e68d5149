package com.solrafen.snappii.database;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.database.relationship.Relationship;

import java.util.ArrayList;
import java.util.List;

/**
 * A data source of the app: a table of rows that the app reads and writes. A remote one lives on
 * the app's server only; the others are kept on the device, copied from the server first when
 * their settings ask for it.
 */
public class DataSource {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("type")
    private Type type = Type.TABLE;
    @SerializedName("remote")
    private boolean remote = true;
    @SerializedName("commonSettings")
    private CommonSettings commonSettings = new CommonSettings();
    @SerializedName("webSettings")
    private WebSettings webSettings;
    @SerializedName("fields")
    private List<DataField> fields = new ArrayList<>();
    @SerializedName("relationships")
    private List<Relationship> relationships = new ArrayList<>();

    /**
     * The kinds of data source: a table of the app's own, a web service of another system, the
     * user's favourites.
     */
    public enum Type {
        @SerializedName("table")
        TABLE,
        @SerializedName("webService")
        WEB_SERVICE,
        @SerializedName("favorites")
        FAVORITES
    }

    /**
     * Whose rows a search of the data source covers: everybody's, or the user's own.
     */
    public enum Scope {
        @SerializedName("all")
        ALL,
        @SerializedName("user")
        USER
    }

    public int getId() {
        return id;
    }

    /**
     * The relationships that the data source takes part in, as parent or as child.
     */
    public List<Relationship> getRelationships() {
        return relationships;
    }

    public String getName() {
        return name;
    }

    public List<DataField> getFields() {
        return fields;
    }

    /**
     * Null for a field the data source doesn't have; every data source has the system fields.
     */
    public DataField getFieldById(String fieldId) {
        for (DataField field : fields) {
            if (field.getId().equals(fieldId)) {
                return field;
            }
        }
        if (DataField.getSystemFields().contains(fieldId)) {
            DataField systemField = new DataField();
            systemField.setId(fieldId);
            return systemField;
        }
        return null;
    }

    public DataField getPrimaryKeyField() {
        return getFieldById(DataField.PRIMARY_KEY);
    }

    public Type getType() {
        return type;
    }

    /**
     * Null unless the data source is a web service.
     */
    public WebSettings getWebSettings() {
        return webSettings;
    }

    public boolean isRemote() {
        return remote;
    }

    public CommonSettings getCommonSettings() {
        return commonSettings;
    }

    public static class CommonSettings {
        @SerializedName("copyDataAtLocal")
        private boolean copyDataAtLocal;

        /**
         * Whether a device data source starts as a copy of the server's rows.
         */
        public boolean isCopyDataAtLocal() {
            return copyDataAtLocal;
        }
    }

    public static class WebSettings {
        @SerializedName("oAuthMode")
        private String oAuthMode = "none";

        /**
         * How the web service is signed in to: "none", or "user" when each user signs in with
         * OAuth.
         */
        public String getoAuthMode() {
            return oAuthMode;
        }
    }
}
