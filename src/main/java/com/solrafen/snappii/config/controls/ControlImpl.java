package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.themes.ButtonTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A control as the app's config gives it. The config names each control's kind in "type"; the
 * subclasses add what their kind has.
 */
public class ControlImpl implements Control {
    @SerializedName("id")
    private String controlId;
    /**
     * Kept so that a control written to JSON reads back as the same kind.
     */
    @SerializedName("type")
    private String type;
    @SerializedName("name")
    private String name;
    @SerializedName("title")
    private String title;
    @SerializedName("label")
    private String label;
    @SerializedName("imageUrl")
    private String imageUrl;
    @SerializedName("customFontName")
    private String customFontName;
    @SerializedName("customFontStyle")
    private String customFontStyle;
    @SerializedName("frame")
    private SnappiiFrame frame;
    @SerializedName("controls")
    private List<Control> controls;
    @SerializedName("pages")
    private List<SnappiiPage> pages;
    @SerializedName("linkedControlId")
    private String linkedControlId;
    @SerializedName("controlType")
    private ControlType controlType;
    @SerializedName("controlTypeConfig")
    private String controlTypeConfig;
    @SerializedName("controlViewType")
    private int controlViewType;
    @SerializedName("allowedUserTypes")
    private UserTypeSettings allowedUserTypes;
    @SerializedName("adSettings")
    private AdSettings adSettings;
    @SerializedName("enablingFormula")
    private Formula enablingFormula;
    @SerializedName("viewingFormula")
    private Formula viewingFormula;
    @SerializedName("tableInputId")
    private String tableInputId;
    @SerializedName("sharingEnabled")
    private boolean sharingEnabled;
    @SerializedName("autoMoveIfHidden")
    private boolean autoMoveIfHidden;
    @SerializedName("theme")
    private ButtonTheme theme;
    @SerializedName("required")
    private boolean required;

    @Override
    public String getControlId() {
        return controlId;
    }

    /**
     * For a control that the app builds at runtime.
     */
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * For a control that the app builds at runtime.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String getCustomFontName() {
        return customFontName;
    }

    @Override
    public String getCustomFontStyle() {
        return customFontStyle;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    /**
     * For a control that the app builds at runtime.
     */
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    /**
     * The config gives a form's controls either directly or by page; given by page, they are the
     * pages' controls in order.
     */
    @Override
    public List<Control> getControls() {
        if (controls == null && pages != null) {
            List<Control> all = new ArrayList<>();
            for (SnappiiPage page : pages) {
                all.addAll(page.getControls());
            }
            return all;
        }
        return controls;
    }

    /**
     * Controls given directly make one page, titled as the control.
     */
    @Override
    public List<SnappiiPage> getPages() {
        if (pages == null && controls != null) {
            return Collections.singletonList(new SnappiiPage(title, controls));
        }
        return pages;
    }

    @Override
    public Control getControlByControlId(String controlId) {
        List<Control> all = getControls();
        if (all != null) {
            for (Control control : all) {
                if (controlId.equals(control.getControlId())) {
                    return control;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isControlContainer() {
        return false;
    }

    @Override
    public Control getWrappedControl() {
        return null;
    }

    @Override
    public String getLinkedControlId() {
        return linkedControlId;
    }

    @Override
    public ControlType getControlType() {
        return controlType;
    }

    /**
     * For a control that the app builds at runtime.
     */
    public void setControlType(ControlType controlType) {
        this.controlType = controlType;
    }

    @Override
    public String getControlTypeConfig() {
        return controlTypeConfig;
    }

    @Override
    public int getControlViewType() {
        return controlViewType;
    }

    @Override
    @Deprecated
    public ControlView getControlView() {
        switch (controlViewType) {
            case 0:
                return ControlView.TAB;
            case 2:
                return ControlView.DETAIL_VIEW;
            default:
                return ControlView.BUTTON;
        }
    }

    /**
     * Every user type, where the config names none.
     */
    @Override
    public UserTypeSettings getAllowedUserTypes() {
        return allowedUserTypes != null ? allowedUserTypes : UserTypeSettings.ALL;
    }

    @Override
    public AdSettings getAdSettings() {
        return adSettings;
    }

    @Override
    public Formula getEnablingFormula() {
        return enablingFormula;
    }

    @Override
    public Formula getViewingFormula() {
        return viewingFormula;
    }

    @Override
    public String getTableInputId() {
        return tableInputId;
    }

    @Override
    public boolean isSharingEnabled() {
        return sharingEnabled;
    }

    @Override
    public boolean isAutoMoveIfHidden() {
        return autoMoveIfHidden;
    }

    @Override
    public ButtonTheme getTheme() {
        return theme;
    }

    /**
     * Whether the form asks for the control's value before it is sent.
     */
    public boolean isRequired() {
        return required;
    }
}
