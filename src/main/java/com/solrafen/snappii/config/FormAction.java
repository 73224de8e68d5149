package com.solrafen.snappii.config;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.utils.DataSourceEnums;

/**
 * What submitting a form does; a data source action writes the form's values to a data source.
 */
public class FormAction {
    @SerializedName("type")
    private String type;
    @SerializedName("dataSourceId")
    private int dataSourceId;
    @SerializedName("submissionType")
    private DataSourceEnums.SubmissionType submissionType;
    @SerializedName("useCommandMode")
    private boolean useCommandMode;
    @SerializedName("command")
    private String command;
    @SerializedName("multipleAdding")
    private boolean multipleAdding;
    @SerializedName("submitToChildDataSources")
    private boolean submitToChildDataSources = true;

    public FormAction() {
    }

    /**
     * A data source action that runs the named custom operation on its data source's list.
     */
    public FormAction(String command) {
        this("dataSource", 0, null);
        this.command = command;
        this.useCommandMode = true;
    }

    protected FormAction(String type, int dataSourceId, DataSourceEnums.SubmissionType submissionType) {
        this.type = type;
        this.dataSourceId = dataSourceId;
        this.submissionType = submissionType;
    }

    public boolean isDataSourceAction() {
        return "dataSource".equals(type);
    }

    public boolean isEmailAction() {
        return "email".equals(type);
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * Whether the action makes a report of the submitted form that the user gets to keep.
     */
    public boolean isSharedReportAction() {
        return "sharedReport".equals(type);
    }

    /**
     * ADD or UPDATE; null lets the form's row decide: it is updated when the form shows one.
     */
    public DataSourceEnums.SubmissionType getSubmissionType() {
        return submissionType;
    }

    public void setSubmissionType(DataSourceEnums.SubmissionType submissionType) {
        this.submissionType = submissionType;
    }

    /**
     * Whether the action runs its custom operation (getCommand) on the data source's list instead
     * of writing a row.
     */
    public boolean isUseCommandMode() {
        return useCommandMode;
    }

    public String getCommand() {
        return command;
    }

    /**
     * Whether each row of the form's table inputs is written as a row of its own instead of the
     * form's values.
     */
    public boolean isMultipleAdding() {
        return multipleAdding;
    }

    /**
     * Whether the rows of the form's table inputs and table selections go to their child data
     * sources too.
     */
    public boolean shouldSubmitToChildDataSources() {
        return submitToChildDataSources;
    }
}
