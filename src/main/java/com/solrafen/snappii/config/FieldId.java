package com.solrafen.snappii.config;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.database.DataField;

import java.util.HashMap;
import java.util.Map;

/**
 * The data source field that a control's value goes to: one field id for every data source, or
 * another one for some data sources. The id "_dontuse_" means the value goes to no field.
 */
public class FieldId {
    public static final String DONT_USE = "_dontuse_";

    @SerializedName("id")
    private String id;
    @SerializedName("byDataSource")
    private Map<Integer, String> byDataSource = new HashMap<>();

    public FieldId() {
    }

    public FieldId(String id) {
        this.id = id;
    }

    /**
     * The field itself, for every data source.
     */
    public static FieldId fromDataField(DataField field) {
        return new FieldId(field.getId());
    }

    public String getId() {
        return id;
    }

    /**
     * The field for this data source; the common one for a null id or a data source without its
     * own.
     */
    public String getId(Integer dataSourceId) {
        String own = dataSourceId != null ? byDataSource.get(dataSourceId) : null;
        return own != null ? own : id;
    }

    /**
     * Whether the common field is none.
     */
    public boolean isDontUse() {
        return isDontUse(null);
    }

    public boolean isDontUse(Integer dataSourceId) {
        String fieldId = getId(dataSourceId);
        return fieldId == null || fieldId.isEmpty() || DONT_USE.equals(fieldId);
    }
}
