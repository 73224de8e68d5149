package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.FieldId;

/**
 * A control whose value is kept in the data source field that "fieldId" names.
 */
public class FieldControl extends SnappiiButton implements HasFieldId {
    @SerializedName("fieldId")
    private FieldId fieldId = new FieldId();
    @SerializedName("inputThemeName")
    private String inputThemeName;

    public FieldControl() {
    }

    /**
     * A field control in the place of the given control, with its id and frame.
     */
    public FieldControl(SnappiiButton button) {
        super(button);
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * The name of the app's input theme that the control is drawn in; null for the default one.
     */
    public String getInputThemeName() {
        return inputThemeName;
    }
}
