package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.themes.ButtonTheme;

import java.util.List;

/**
 * A control of the app: one that the config gives (ControlImpl and its subclasses, by the kind that
 * its "type" names) or one that the app builds at runtime.
 */
public interface Control {

    /**
     * How a form opens: as a tab, from a button, or as a row's detail view.
     */
    enum ControlView {
        TAB, BUTTON, DETAIL_VIEW
    }

    String getControlId();

    /**
     * The name that custom commands know the control's value by.
     */
    String getName();

    /**
     * What the control is called on screen, as a tab's or a form's heading.
     */
    String getTitle();

    /**
     * The caption that a control shows beside its value.
     */
    String getLabel();

    String getImageUrl();

    String getCustomFontName();

    String getCustomFontStyle();

    SnappiiFrame getFrame();

    /**
     * The controls inside this one (a tab's or a form's); null for a control that holds none.
     */
    List<Control> getControls();

    /**
     * The pages of a form or a container; null for a control that holds none.
     */
    List<SnappiiPage> getPages();

    Control getControlByControlId(String controlId);

    /**
     * Whether the control holds pages of other controls on its own form.
     */
    boolean isControlContainer();

    /**
     * The control that this one shows in its place; null for most.
     */
    Control getWrappedControl();

    String getLinkedControlId();

    ControlType getControlType();

    String getControlTypeConfig();

    /**
     * 0 opens as a tab, 1 from a button, 2 as a row's detail view.
     */
    int getControlViewType();

    @Deprecated
    ControlView getControlView();

    UserTypeSettings getAllowedUserTypes();

    AdSettings getAdSettings();

    Formula getEnablingFormula();

    Formula getViewingFormula();

    String getTableInputId();

    boolean isSharingEnabled();

    boolean isAutoMoveIfHidden();

    ButtonTheme getTheme();
}
