package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A value computed by a formula from other values; fieldType is the kind of its result.
 */
public class CalculatedField extends FieldControl {
    @SerializedName("fieldType")
    private DataType fieldType = DataType.NUMBER;
    @SerializedName("formula")
    private String formula;

    /**
     * The expression that gives the value; see FormulasEngine.
     */
    public String getFormula() {
        return formula;
    }

    public DataType getFieldType() {
        return fieldType;
    }
}
