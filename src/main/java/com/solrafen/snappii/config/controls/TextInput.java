package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * An input of text or a number; its default value may be a formula.
 */
public class TextInput extends FieldControl {
    @SerializedName("dataType")
    private DataType dataType = DataType.TEXT;
    @SerializedName("defaultValue")
    private String defaultValue;
    @SerializedName("historyEnabled")
    private boolean historyEnabled;

    public TextInput() {
    }

    /**
     * A text input in the place of the given control, with its id and frame.
     */
    public TextInput(SnappiiButton button) {
        super(button);
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * The kind of value typed: TEXT, NUMBER or CURRENCY.
     */
    public DataType getDataType() {
        return dataType;
    }

    /**
     * The value that the input starts with: text, or a formula that names other values by tags.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Whether the input offers the values entered in it before, and keeps each one sent.
     */
    public boolean isHistoryEnabled() {
        return historyEnabled;
    }
}
