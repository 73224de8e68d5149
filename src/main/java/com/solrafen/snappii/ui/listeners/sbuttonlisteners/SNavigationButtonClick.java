package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.NavigationButton;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.form.FormView;

/**
 * Moves in the window as the button says: back closes the form on screen for the one under it,
 * home closes every form opened over the tab's own form.
 */
public class SNavigationButtonClick implements Executor {
    private final NavigationButton button;

    /**
     * Reads neither the context nor the form that the button is on: the form manager holds the
     * window's forms.
     */
    public SNavigationButtonClick(Context context, NavigationButton button, FormView formView) {
        this.button = button;
    }

    @Override
    public void execute() {
        FormManager formManager = SnappiiApplication.getFormManager();
        switch (button.getNavigationType()) {
            case HOME:
                while (formManager.popForm()) {
                    // closes the forms one by one down to the tab's own form
                }
                break;
            case BACK:
            default:
                formManager.popForm();
                break;
        }
    }
}
