/*
 * UniversalFormImpl holds a form's settings as Gson reads them from the app's config, and answers
 * UniversalForm's queries from those fields. getDataSourceAction, getEmailAction and
 * getConnectedDatasources each scan the actions list in order, so the earliest matching action
 * wins and data source ids come out in action order. The only runtime state is the filter values:
 * setFilterValues keeps them per filter key in a transient map, which Gson neither reads nor
 * writes. clearFilterValues drops every key at once, and isFilterReady weighs that map against the
 * config's filterVariables.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.SubmitConfirmationSettings;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A form as the app's config gives it.
 */
public class UniversalFormImpl extends ControlImpl implements UniversalForm {
    /**
     * Empty when the config has no "actions" key, so the scans below then find nothing and return
     * null or an empty set.
     */
    @SerializedName("actions")
    private List<FormAction> actions = new ArrayList<>();
    /**
     * Starts as true, so a config that omits the key still shows messages.
     */
    @SerializedName("showMessages")
    private boolean showMessages = true;
    @SerializedName("useInvisibleFormMode")
    private boolean useInvisibleFormMode;
    @SerializedName("popupSettings")
    private SubmitConfirmationSettings popupSettings;
    @SerializedName("freeSubmissionsLimit")
    private Integer freeSubmissionsLimit;
    @SerializedName("percent")
    private boolean percent;
    @SerializedName("submitButtonOnEachPage")
    private boolean submitButtonOnEachPage;
    @SerializedName("calculator")
    private boolean calculator;
    @SerializedName("frameType")
    private FrameType frameType;
    @SerializedName("serverSortOptions")
    private List<SortOption> serverSortOptions;
    @SerializedName("enableFormReportSharing")
    private boolean enableFormReportSharing;
    @SerializedName("formReportSharingMode")
    private FormReportSharingMode formReportSharingMode;
    @SerializedName("reportDialogText")
    private String reportDialogText;
    @SerializedName("booleanInputForChoiceId")
    private String booleanInputForChoiceId;
    @SerializedName("allowUserChooseFormat")
    private boolean allowUserChooseFormat;
    @SerializedName("autoFillSettings")
    private AutoFillSettings autoFillSettings;
    /**
     * Starts as true, like showMessages, so the submit button shows unless the config turns it
     * off.
     */
    @SerializedName("showSubmitButton")
    private boolean showSubmitButton = true;
    @SerializedName("showClearButton")
    private boolean showClearButton;
    @SerializedName("showResetButton")
    private boolean showResetButton;
    @SerializedName("submitButtonType")
    private int submitButtonType = 0b10000;
    @SerializedName("actionAfterSubmit")
    private ActionAfterSubmit actionAfterSubmit;
    @SerializedName("successfulSubmitMessage")
    private String successfulSubmitMessage;
    @SerializedName("submitStartedMessage")
    private String submitStartedMessage;
    @SerializedName("submitButtonLabel")
    private String submitButtonLabel;
    /**
     * An empty list here makes isFilterReady true for every key, with no values kept.
     */
    @SerializedName("filterVariables")
    private List<String> filterVariables = new ArrayList<>();
    @SerializedName("viewAsPdf")
    private boolean viewAsPdf;
    @SerializedName("pdfTemplate")
    private String pdfTemplate;

    /**
     * Null until the first setFilterValues call, and null again after clearFilterValues; keyed by
     * filterKey, so forms or lists that share this control can keep separate values.
     */
    private transient Map<String, HashMap<String, SValue>> filterValues;

    @Override
    public List<FormAction> getActions() {
        return actions;
    }

    @Override
    @Deprecated
    public void setActions(List<FormAction> actions) {
        // Stores the given list itself, so later changes to that list change what the action
        // lookups see.
        this.actions = actions;
    }

    @Override
    public FormAction getDataSourceAction() {
        // Returns the first match. For actions [email, data source 3, data source 5], the result
        // is the action for data source 3.
        for (FormAction action : actions) {
            if (action.isDataSourceAction()) {
                return action;
            }
        }
        return null;
    }

    @Override
    public FormAction getEmailAction() {
        // Like getDataSourceAction, only the first e-mail action is returned; any later ones are
        // not reached here.
        for (FormAction action : actions) {
            if (action.isEmailAction()) {
                return action;
            }
        }
        return null;
    }

    @Override
    public Collection<Integer> getConnectedDatasources() {
        // A LinkedHashSet drops repeats and keeps first-seen order. Data source actions for 5, 3,
        // 5 give [5, 3]; with no such action the set is empty, not null.
        Collection<Integer> ids = new LinkedHashSet<>();
        for (FormAction action : actions) {
            if (action.isDataSourceAction()) {
                ids.add(action.getDataSourceId());
            }
        }
        return ids;
    }

    @Override
    public boolean isShowMessages() {
        return showMessages;
    }

    @Override
    public boolean isUseInvisibleFormMode() {
        return useInvisibleFormMode;
    }

    @Override
    public SubmitConfirmationSettings getPopupSettings() {
        return popupSettings;
    }

    @Override
    public Integer getFreeSubmissionsLimit() {
        return freeSubmissionsLimit;
    }

    @Override
    public boolean isPercent() {
        return percent;
    }

    @Override
    public boolean isSubmitButtonOnEachPage() {
        return submitButtonOnEachPage;
    }

    @Override
    public boolean isCalculator() {
        return calculator;
    }

    @Override
    public FrameType getFrameType() {
        return frameType;
    }

    @Override
    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }

    @Override
    public List<SortOption> getServerSortOptions() {
        return serverSortOptions;
    }

    @Override
    public boolean isEnableFormReportSharing() {
        return enableFormReportSharing;
    }

    @Override
    public FormReportSharingMode getFormReportSharingMode() {
        return formReportSharingMode;
    }

    @Override
    public String getReportDialogText() {
        return reportDialogText;
    }

    @Override
    public String getBooleanInputForChoiceId() {
        return booleanInputForChoiceId;
    }

    @Override
    public boolean isAllowUserChooseFormat() {
        return allowUserChooseFormat;
    }

    @Override
    public AutoFillSettings getAutoFillSettings() {
        return autoFillSettings;
    }

    @Override
    public boolean isShowSubmitButton() {
        return showSubmitButton;
    }

    @Override
    public boolean isShowClearButton() {
        return showClearButton;
    }

    @Override
    public boolean isShowResetButton() {
        return showResetButton;
    }

    @Override
    public int getSubmitButtonType() {
        return submitButtonType;
    }

    @Override
    public ActionAfterSubmit getActionAfterSubmit() {
        return actionAfterSubmit;
    }

    @Override
    public String getSuccessfulSubmitMessage() {
        return successfulSubmitMessage;
    }

    @Override
    public String getSubmitStartedMessage() {
        return submitStartedMessage;
    }

    @Override
    public String getSubmitButtonLabel() {
        return submitButtonLabel;
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values, String filterKey) {
        // The map is made on first use; a later call with the same key replaces the earlier
        // values.
        if (filterValues == null) {
            filterValues = new HashMap<>();
        }
        // Storing null for a key leaves getFilterValues returning null for it, so isFilterReady
        // still answers false for that key.
        filterValues.put(filterKey, values);
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String filterKey) {
        // Null both when nothing was ever stored and when this key has no entry.
        return filterValues != null ? filterValues.get(filterKey) : null;
    }

    @Override
    public List<String> getFilterVariables() {
        return filterVariables;
    }

    /**
     * Ready when the form's filter reads no values, else once values for the filter are kept.
     */
    @Override
    public boolean isFilterReady(String filterKey) {
        // With filterVariables ["city"] and nothing kept, the result is false. After
        // setFilterValues(v, "k"), isFilterReady("k") is true, but isFilterReady("other") is still
        // false.
        return filterVariables == null || filterVariables.isEmpty() || getFilterValues(filterKey) != null;
    }

    @Override
    public void clearFilterValues() {
        // Clears the values for all keys at once, not just one. The next setFilterValues makes a
        // new map.
        filterValues = null;
    }

    @Override
    public boolean isViewAsPdf() {
        return viewAsPdf;
    }

    @Override
    public String getPdfTemplate() {
        return pdfTemplate;
    }
}
