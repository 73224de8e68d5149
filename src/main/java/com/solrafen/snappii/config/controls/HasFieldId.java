package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

/**
 * A control whose value is kept in a data source field.
 */
public interface HasFieldId {
    FieldId getFieldId();
}
