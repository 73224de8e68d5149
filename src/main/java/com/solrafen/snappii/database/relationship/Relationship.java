package com.solrafen.snappii.database.relationship;

import com.google.gson.annotations.SerializedName;

/**
 * How the rows of a child data source belong to the rows of a parent data source: the child's
 * field (childIdField) holds the value of the parent's field (parentIdField). For MANY_TO_MANY, a
 * junction data source links them instead, each of its rows naming a parent value ("currentId")
 * and a child value ("relatedId").
 */
public class Relationship {

    public enum Type {
        ONE_TO_ONE,
        ONE_TO_MANY,
        MANY_TO_MANY
    }

    @SerializedName("type")
    private Type type;
    @SerializedName("parentDataSourceId")
    private int parentDataSourceId;
    @SerializedName("childDataSourceId")
    private int childDataSourceId;
    @SerializedName("parentIdField")
    private String parentIdField;
    @SerializedName("childIdField")
    private String childIdField;
    @SerializedName("junctionTableId")
    private int junctionTableId;

    public Type getType() {
        return type;
    }

    public int getParentDataSourceId() {
        return parentDataSourceId;
    }

    public int getChildDataSourceId() {
        return childDataSourceId;
    }

    public String getParentIdField() {
        return parentIdField;
    }

    public String getChildIdField() {
        return childIdField;
    }

    public int getJunctionTableId() {
        return junctionTableId;
    }
}
