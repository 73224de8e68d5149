/*
 * Supplies inert defaults for every UniversalForm member it implements, so a form built at runtime
 * only has to override the few settings it actually uses. Text getters return either an empty
 * string or null, feature flags return false, optional settings objects return null, and setters
 * and filter methods do nothing, so no state is kept here at all. The single piece of logic is
 * getControlView, which turns a numeric view type supplied by a subclass into a ControlView
 * constant.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.SubmitConfirmationSettings;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.controls.AdSettings;
import com.solrafen.snappii.config.controls.AutoFillSettings;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.values.SValue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Left abstract: getControlViewType, which getControlView calls, is not defined in this class and
 * must come from a subclass.
 */
public abstract class BaseDynamicUniversalForm implements UniversalForm {


    @Override
    public String getImageUrl() {
        // Empty string rather than null, so callers can use the result without a null check;
        // getTitle and getName follow the same convention, while getLabel returns null.
        return "";
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getCustomFontName() {
        return null;
    }

    @Override
    public String getCustomFontStyle() {
        return null;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public UserTypeSettings getAllowedUserTypes() {
        // By default every user type may open the form.
        return UserTypeSettings.ALL;
    }

    @Override
    public List<Control> getControls() {
        // Null, not an empty list, so callers must check before iterating; a subclass with content
        // can override getPages instead.
        return null;
    }

    @Override
    public List<SnappiiPage> getPages() {
        return null;
    }

    @Override
    public AdSettings getAdSettings() {
        return null;
    }

    @Override
    public String getControlTypeConfig() {
        return "";
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public Formula getEnablingFormula() {
        return null;
    }

    @Override
    public Formula getViewingFormula() {
        return null;
    }

    @Override
    public String getTableInputId() {
        return null;
    }

    @Override
    public boolean isSharingEnabled() {
        return false;
    }

    @Override
    public boolean isAutoMoveIfHidden() {
        return false;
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
        return null;
    }

    @Override
    public List<FormAction> getActions() {
        // Unlike the other list getters, this returns an immutable empty list, so iteration is
        // fine but adding to it throws UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public FormAction getDataSourceAction() {
        return null;
    }

    @Override
    public FormAction getEmailAction() {
        return null;
    }

    /**
     * No-op: the actions passed in are discarded, and getActions keeps returning its own result.
     */
    @Override
    @Deprecated
    public void setActions(List<FormAction> actions) {

    }

    @Override
    public boolean isShowMessages() {
        return false;
    }

    @Override
    public boolean isUseInvisibleFormMode() {
        return false;
    }

    @Override
    public SubmitConfirmationSettings getPopupSettings() {
        return null;
    }

    @Override
    public Integer getFreeSubmissionsLimit() {
        return null;
    }

    @Override
    public boolean isPercent() {
        return false;
    }

    @Override
    public boolean isSubmitButtonOnEachPage() {
        return false;
    }

    @Override
    public boolean isCalculator() {
        return false;
    }

    @Override
    public UniversalForm.FrameType getFrameType() {
        return null;
    }

    /**
     * No-op, so getFrameType stays null after this call unless a subclass overrides both.
     */
    @Override
    public void setFrameType(UniversalForm.FrameType frameType) {

    }

    @Override
    public List<SortOption> getServerSortOptions() {
        return null;
    }

    @Override
    public boolean isEnableFormReportSharing() {
        return false;
    }

    @Override
    public UniversalForm.FormReportSharingMode getFormReportSharingMode() {
        return null;
    }

    @Override
    public String getReportDialogText() {
        return null;
    }

    @Override
    public String getBooleanInputForChoiceId() {
        return null;
    }

    @Override
    public boolean isAllowUserChooseFormat() {
        return false;
    }

    @Override
    public AutoFillSettings getAutoFillSettings() {
        return null;
    }

    @Override
    public boolean isShowSubmitButton() {
        return false;
    }

    @Override
    public boolean isShowClearButton() {
        return false;
    }

    @Override
    public boolean isShowResetButton() {
        return false;
    }

    @Override
    public int getSubmitButtonType() {
        // Fixed default submit button type, returned unchanged; subclasses override it to pick
        // another type.
        return 0b10000;
    }

    @Override
    public UniversalForm.ActionAfterSubmit getActionAfterSubmit() {
        return null;
    }

    @Override
    public String getSuccessfulSubmitMessage() {
        return null;
    }

    @Override
    public String getSubmitStartedMessage() {
        return null;
    }

    @Override
    public String getSubmitButtonLabel() {
        return null;
    }

    @Override
    public Collection<Integer> getConnectedDatasources() {
        return null;
    }

    /**
     * Filter values are not stored: this setter and clearFilterValues do nothing, getFilterValues
     * returns null, and isFilterReady returns false for any key.
     */
    @Override
    public void setFilterValues(HashMap<String, SValue> values, String filterKey) {

    }

    @Override
    public HashMap<String, SValue> getFilterValues(String filterKey) {
        return null;
    }

    @Override
    public List<String> getFilterVariables() {
        return null;
    }

    @Override
    public boolean isFilterReady(String filterKey) {
        return false;
    }

    @Override
    public void clearFilterValues() {

    }

    /**
     * Maps the subclass's view type code to a ControlView: 0 gives TAB, 1 gives BUTTON and 2 gives
     * DETAIL_VIEW. Any other code, such as -1 or 7, also falls back to BUTTON.
     * ListInputAddEditForm returns 1, so its forms are shown as a button.
     */
    @Override
    public Control.ControlView getControlView() {
        Control.ControlView view;
        switch (getControlViewType()) {
            case 0:
                view = Control.ControlView.TAB;
                break;
            case 1:
                view = Control.ControlView.BUTTON;
                break;
            case 2:
                view = Control.ControlView.DETAIL_VIEW;
                break;
            default:
                view = Control.ControlView.BUTTON;
                break;
        }
        return view;
    }

    @Override
    public boolean isViewAsPdf() {
        // PDF viewing is off by default, and getPdfTemplate returns null to match.
        return false;
    }

    @Override
    public String getPdfTemplate() {
        return null;
    }
}
