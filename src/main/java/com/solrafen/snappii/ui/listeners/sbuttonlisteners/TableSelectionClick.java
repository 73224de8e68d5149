package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import com.solrafen.snappii.values.SFormValue;

/**
 * Opens a table selection over the form that it is on, for the user to pick rows of its data
 * source; the form's values are the selection's parent's.
 */
public class TableSelectionClick extends SFormButtonClick {

    public TableSelectionClick(String controlId, SFormValue formValue) {
        super(controlId, formValue);
    }
}
