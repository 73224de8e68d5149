package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.SubmitConfirmationSettings;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.values.SValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * A form: pages of controls, and what submitting it does.
 */
public interface UniversalForm extends Control, ServerFilteredControl {

    enum FrameType {
    }

    enum FormReportSharingMode {
    }

    /**
     * What the window does once the form is submitted; null keeps the form open.
     */
    enum ActionAfterSubmit {
        CLOSE
    }

    List<FormAction> getActions();

    @Deprecated
    void setActions(List<FormAction> actions);

    /**
     * The action that writes the form's values to a data source; null for none.
     */
    FormAction getDataSourceAction();

    FormAction getEmailAction();

    /**
     * The data sources that the form's actions write to.
     */
    Collection<Integer> getConnectedDatasources();

    boolean isShowMessages();

    boolean isUseInvisibleFormMode();

    SubmitConfirmationSettings getPopupSettings();

    Integer getFreeSubmissionsLimit();

    boolean isPercent();

    boolean isSubmitButtonOnEachPage();

    boolean isCalculator();

    FrameType getFrameType();

    void setFrameType(FrameType frameType);

    List<SortOption> getServerSortOptions();

    boolean isEnableFormReportSharing();

    FormReportSharingMode getFormReportSharingMode();

    String getReportDialogText();

    String getBooleanInputForChoiceId();

    boolean isAllowUserChooseFormat();

    AutoFillSettings getAutoFillSettings();

    boolean isShowSubmitButton();

    boolean isShowClearButton();

    boolean isShowResetButton();

    int getSubmitButtonType();

    ActionAfterSubmit getActionAfterSubmit();

    String getSuccessfulSubmitMessage();

    String getSubmitStartedMessage();

    String getSubmitButtonLabel();

    /**
     * Keeps the values that the form's server filter, named by filterKey, is to use.
     */
    void setFilterValues(HashMap<String, SValue> values, String filterKey);

    HashMap<String, SValue> getFilterValues(String filterKey);

    /**
     * The names of the values that the form's filters use.
     */
    List<String> getFilterVariables();

    boolean isFilterReady(String filterKey);

    void clearFilterValues();

    boolean isViewAsPdf();

    String getPdfTemplate();
}
