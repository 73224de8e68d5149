package com.solrafen.snappii.ui.view;

import android.widget.TextView;

import com.solrafen.snappii.utils.Utils;

/**
 * Shows the user what a field still needs: an error mark on the field's text, with the app's
 * text for a required field, until the field has what it needs.
 */
public class InstructionsPresenter {
    private final TextView field;

    public InstructionsPresenter(TextView field) {
        this.field = field;
    }

    public void showError() {
        field.setError(Utils.getLocalString("requiredFieldMessage", "This field is required"));
    }

    public void hideError() {
        field.setError(null);
    }
}
