package com.solrafen.snappii.values;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The value of one control, or of one field of a data source row, as text. A new value is empty
 * until it is marked otherwise.
 */
public class SValue implements Cloneable, Serializable {
    @SerializedName("id")
    private String controlId;
    @SerializedName("value")
    private String textValue;
    private transient boolean empty = true;

    public SValue() {
    }

    /**
     * An empty value of the control.
     */
    public SValue(String controlId) {
        this.controlId = controlId;
    }

    public static SValue createEmpty() {
        return new SValue();
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    /**
     * A copy of this value, of the same class, for another control.
     */
    public SValue clone(String controlId) {
        try {
            SValue copy = (SValue) super.clone();
            copy.controlId = controlId;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies what every value has (control id, text and emptiness) into another value.
     */
    public void copyTo(SValue target) {
        target.controlId = controlId;
        target.textValue = textValue;
        target.empty = empty;
    }

    /**
     * The value as the text that a data source field keeps; "" when there is none.
     */
    @Override
    public String toString() {
        return textValue != null ? textValue : "";
    }
}
