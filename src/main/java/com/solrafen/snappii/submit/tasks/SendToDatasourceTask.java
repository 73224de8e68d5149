/*
 * Writes a submitted form to data sources by one of three paths: a server-side custom list
 * command, one record per table-input row, or one record followed by its child rows. run picks the
 * path from the FormAction. The single-record worker turns the form's values into a field map,
 * fills relationship key fields, and either updates the existing record or adds a new one. On
 * success it sends table input and table selection rows to their child data sources through
 * sendToChildDatasource and callSubmit. Key values for relationships come from form values,
 * datasource items or carried-over child values, and a fresh guid is the last resort. The state
 * set at construction (config, requestor, datasourceId, pendingQueriesAllowed) is read by all
 * paths, and each path's outcome is handed back through setSuccessfullyFinished and
 * setActionResult.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.dynamic.ListInputAddEditForm;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceCustomCommandResult;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.CustomListOperationCommand;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Form submit task whose run chooses a submit path and stores its ActionResult and success flag on
 * the base task.
 */
class SendToDatasourceTask extends FormSubmitTask {

    /**
     * Used only when the action is null. Through the public constructor it is always 0.
     */
    private int datasourceId;
    private Config config;
    /**
     * Obtained from the base class's getRequestor() while the object is built. Only
     * sendCustomCommand uses it.
     */
    private NewSnappiiRequestor requestor = getRequestor();
    /**
     * When true, run submits even if Utils.isConnected() reports no connection.
     */
    private boolean pendingQueriesAllowed;

    /**
     * Passes datasourceId 0, so a null action makes run submit to data source id 0.
     */
    public SendToDatasourceTask(final Config config,
                                final FormAction action,
                                final SFormValue formValue,
                                boolean pendingQueriesAllowed) {
        this(config, formValue, action, 0, pendingQueriesAllowed);
    }

    private SendToDatasourceTask(final Config config,
                                 final SFormValue formValue,
                                 final FormAction action,
                                 final int datasourceId,
                                 boolean pendingQueriesAllowed) {
        super(action, formValue);
        this.config = config;
        this.pendingQueriesAllowed = pendingQueriesAllowed;
        this.datasourceId = datasourceId;
    }

    @Override
    public void run() {
        final FormAction action = getAction();
        // If the device is offline and pending queries are not allowed, run returns without
        // setting a result or a success flag.
        if (Utils.isConnected() || pendingQueriesAllowed) {
            ActionResult datasourceSubmitResult;
            if (action != null) {
                // Command mode is checked before multiple adding, so an action with both flags
                // runs only the custom command.
                if (action.isUseCommandMode()) {
                    datasourceSubmitResult = sendCustomCommand(action, getFormValue());
                } else if (action.isMultipleAdding()) {
                    datasourceSubmitResult = sendMultipleToDatasource(action.getDataSourceId(), action);
                } else {
                    datasourceSubmitResult = sendToDatasource(action.getDataSourceId(), action);
                }
            } else {
                datasourceSubmitResult = sendToDatasource(datasourceId, null);
            }
            setSuccessfullyFinished(datasourceSubmitResult.isSuccess());
            setActionResult(datasourceSubmitResult);

        }
    }

    /**
     * Sends a named custom operation to the server. Form inputs become the input clause, and the
     * datasource item's raw values become the set clause. Success mirrors the server's result, and
     * an IOException makes it false.
     */
    private ActionResult sendCustomCommand(final FormAction formAction, final SFormValue form) {
        ActionResult actionResult = new ActionResult();
        final Map<String, String> inputs = DataSourceUtils.getValuesForCustomCommand(config, form.getValues());
        HashMap<String, String> dsValues = new HashMap<>();
        actionResult.setSuccess(true);
        DatasourceItem datasourceItem = form.getDatasourceItem();
        // The item's own raw values are used when it is not empty. Otherwise its parent's values
        // are used, if that parent is not empty. In any other case dsValues stays empty and the
        // set clause is "{}".
        if (datasourceItem != null) {
            if (!datasourceItem.isEmpty()) {
                dsValues.putAll(datasourceItem.getRawValues());
            } else if (datasourceItem.getParentItem() != null && !datasourceItem.getParentItem().isEmpty()) {
                dsValues.putAll(datasourceItem.getParentItem().getRawValues());
            }
        }
        try {
            CustomListOperationCommand command = createCustomListOperationCommand(formAction.getCommand(), formAction.getDataSourceId(), dsValues, inputs);
            DataSourceCustomCommandResult commandResult = requestor.executeCustomListOperation(command);
            actionResult.setSuccess(commandResult.isSuccess());

            // The server's message is copied into the result only for a failure with code
            // ERROR_CUSTOM. Other failures carry no message.
            if (!actionResult.isSuccess() && commandResult.getErrorCode() == DataSourceUtils.ERROR_CUSTOM) {
                actionResult.setResult(commandResult.getErrorMessage());
            }
        } catch (IOException e) {
            actionResult.setSuccess(false);
            Timber.e(e, "on sendCustomCommand");
        }
        return actionResult;
    }

    /**
     * Submits one record through the relationship between the target data source and the form
     * item's parent data source. Any exception falls back to a plain submit with no relation key
     * and no old child values. For example, with no common relationship,
     * relation.getParentIdField() in callSubmit throws and this fallback runs.
     */
    private ActionResult sendToDatasource(final int dataSourceId, final FormAction formAction) {
        final SFormValue formValue = getFormValue();
        ActionResult actionResult;
        try {
            DataSource dataSource = config.getDataSourceById(dataSourceId);
            // With no parent item, the form item's own data source stands in as the parent for the
            // relationship lookup.
            DatasourceItem parentItem = formValue.getDatasourceItem().getParentItem();
            Integer parentDataSourceId;
            if (parentItem != null) {
                parentDataSourceId = parentItem.getDataSourceId();
            } else {
                parentDataSourceId = formValue.getDatasourceItem().getDataSourceId();
            }
            final DataSource dataSourceParent = config.getDataSourceById(parentDataSourceId);
            Relationship relationship = RelationshipUtils.getCommonRelationship(dataSource, dataSourceParent);
            actionResult = callSubmit(relationship, dataSource, formValue, formAction);
        } catch (Exception e) {
            Timber.e("unable submit to child. Start submit without parent");
            actionResult = sendToDatasource(dataSourceId, formValue, null, null, null, formAction);
        }
        return actionResult;
    }

    /**
     * Adds each row of every table input on the form as its own record. Each row's result replaces
     * the previous one, so the returned result is the last row's. With no rows, the initial failed
     * result is returned.
     */
    private ActionResult sendMultipleToDatasource(final int dataSourceId, final FormAction action) {
        ActionResult actionResult = new ActionResult();
        actionResult.setSuccess(false);
        final SFormValue formValue = getFormValue();
        try {
            // Any mode other than 1 throws here, and the catch returns failure without sending
            // anything.
            if (formValue.getMode() != 1) {
                throw new Exception();
            }
            List<SFormValue> valuesForAdd = new ArrayList<>();
            DataSource dataSource = config.getDataSourceById(dataSourceId);
            for (SValue tableInputValue : formValue.getValues()) {
                if (tableInputValue instanceof STableInputValue) {
                    valuesForAdd.addAll(((STableInputValue) tableInputValue).getRows());
                }
            }
            final DatasourceItem parentItem = formValue.getDatasourceItem().getParentItem();
            Integer parentDataSourceId;

            if (parentItem != null) {
                parentDataSourceId = parentItem.getDataSourceId();
            } else {
                parentDataSourceId = formValue.getDatasourceItem().getDataSourceId();
            }
            Relationship relation = null;
            // A null parent data source id leaves relation null, so every row takes the plain path
            // below.
            if (parentDataSourceId != null) {
                final DataSource dataSourceParent = config.getDataSourceById(parentDataSourceId);
                relation = RelationshipUtils.getCommonRelationship(dataSource, dataSourceParent);
            }
            for (SFormValue rowFormValue : valuesForAdd) {
                // A row without an item gets an empty child of parentItem for this data source, so
                // the relation paths can read a parent from it.
                if (rowFormValue.getDatasourceItem() == null) {
                    rowFormValue.setDatasourceItem(DatasourceItem.createEmptyChild(parentItem, dataSourceId));
                }
                if (relation != null) {
                    rowFormValue.getDatasourceItem().setParentItem(parentItem);
                    actionResult = callSubmit(relation, dataSource, rowFormValue, action);
                } else {
                    actionResult = sendToDatasource(dataSourceId, rowFormValue, null, null, null, action);
                }
            }
        } catch (Exception e) {
            Timber.e(e);
            actionResult.setSuccess(false);
        }
        return actionResult;
    }

    /**
     * Core submit. It builds the field map from the form, merges carried-over child values and the
     * relation key, and fills blank parent id fields of child relationships. It then updates or
     * adds the record and, on success, cascades to child data sources. Exceptions become a failed
     * result carrying the exception's message.
     */
    private ActionResult sendToDatasource(final int dataSourceId, final SFormValue form, final String relatedFieldId, final String relatedFieldValue, final Map<String, String> childIdFieldValues, FormAction formAction) {
        Timber.d("Submit to datasource:" + form.toString());
        ActionResult actionResult = new ActionResult();
        DataSourceEnums.SubmissionType submissionType = null;
        if (formAction != null) {
            submissionType = formAction.getSubmissionType();
        }
        DatasourceItem datasourceItem = form.getDatasourceItem();
        DatasourceItem parentItem = null;
        if (datasourceItem != null) {
            parentItem = datasourceItem.getParentItem();
        }
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        Collection<SValue> formValues = new LinkedList<>();
        formValues.addAll(form.getValues());
        // The control behind the form's control id decides how form values map to data source
        // fields.
        Control button = config.getControlById(form.getControlId());
        Map<String, String> valuesForDataSource;
        if (button instanceof TableSelectionControl) {
            valuesForDataSource = DataSourceUtils.getDatasourceValuesFromTableSelection((TableSelectionControl) button, formValues);
        } else if (PdfFormControl.isPdfFormControl(button)) {
            PdfFormControl pdfFormControl = PdfFormControl.getPdfControl(button);
            valuesForDataSource = DataSourceUtils.getDatasourceValuesFromPdfForm(config, pdfFormControl, (SPdfFormValue) form.getValueByControlId(pdfFormControl.getControlId(), true));
            // For PDF forms, the record to update is taken from the PDF value's own item instead
            // of the form's.
            datasourceItem = ((SPdfFormValue) form.getValueByControlId(pdfFormControl.getControlId())).getDataSourceItem();
        } else if (button instanceof ListInputAddEditForm && ((ListInputAddEditForm) button).getListInputControl() instanceof AddressInput) {
            valuesForDataSource = DataSourceUtils.getDatasourceValuesWithUserId(config, dataSourceId, formValues);
        } else {
            valuesForDataSource = DataSourceUtils.getDatasourceValues(config, dataSourceId, formValues);
        }

        // Merge order matters: form values first, then old child values, then the relation key.
        // For example, if old values hold K=old and relatedFieldId is K with value new, the map
        // ends with K=new.
        if (childIdFieldValues != null) {
            valuesForDataSource.putAll(childIdFieldValues);
        }
        if (dataSource != null && relatedFieldId != null && relatedFieldValue != null) {
            valuesForDataSource.put(relatedFieldId, relatedFieldValue);
        }
        // Relations part
        List<Relationship> childRelationships = RelationshipUtils.getChildRelationships(dataSource);
        // One guid is shared by every child relationship filled in this call. A later relationship
        // that uses the same parent id field finds it already set and keeps the same key.
        String guid = Utils.guid();
        for (Relationship relationship : childRelationships) {
            String parentIdField = relationship.getParentIdField();
            // Check related datasource for exist
            int childDataSourceId = relationship.getChildDataSourceId();
            DataSource relatedDatasource = config.getDataSourceById(childDataSourceId);
            if (relatedDatasource != null) {
                String existingValue = valuesForDataSource.get(parentIdField);
                // A non-blank value already mapped from the form is kept. Only a blank or missing
                // key is generated.
                if (StringUtils.isBlank(existingValue)) {
                    String relationValue = getFieldValueForChildDatasourceRelation(childDataSourceId, parentIdField,
                            form, guid, childIdFieldValues);
                    valuesForDataSource.put(parentIdField, relationValue);
                }
            } else {
                Timber.e("Related datasource isn't exists: DS=" + dataSourceId + " Related DS=" + childDataSourceId);
            }
        }
        //End relations part
        try {
            DataSourceAddResult result;
            // Update needs an item that is not empty, belongs to this data source, has a non-blank
            // primary key, and a submission type that is null or UPDATE. Any other case adds a new
            // record.
            if (datasourceItem != null && !datasourceItem.isEmpty()
                    && datasourceItem.getDataSourceId() == dataSourceId
                    && StringUtils.isNotBlank(datasourceItem.getPrimaryKey())
                    && (submissionType == null || submissionType == DataSourceEnums.SubmissionType.UPDATE)) {
                result = DataSourceManager.getInstance().update(datasourceItem.getDataSourceId(),
                        datasourceItem.getPrimaryKey(), valuesForDataSource);
                if (result.isSuccess()) {
                    for (Map.Entry<String, String> value : valuesForDataSource.entrySet()) {
                        // After a successful update, the in-memory item is refreshed with the
                        // submitted values so later reads see them.
                        DataSourceUtils.fillDataSourceItem(dataSource, datasourceItem, value.getKey(), value.getValue());
                    }
                }
            } else {
                // The form's item is cleared before adding and is set again only on success, so a
                // failed add leaves the form with no item. The parent item was captured earlier,
                // so it is still there to reattach.
                form.setDatasourceItem(null);
                DataSourceManager dataSourceManager = DataSourceManager.getInstance();
                // If dataSource is null, this call throws and the catch reports failure with the
                // exception's message.
                result = dataSourceManager.add(dataSource.getId(), valuesForDataSource);
                if (result.isSuccess()) {
                    DatasourceItem addedItem = new DatasourceItem();
                    Set<Map.Entry<String, String>> entries = valuesForDataSource.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        DataSourceUtils.fillDataSourceItem(dataSource, addedItem, entry.getKey(), entry.getValue());
                    }
                    addedItem.setDataSourceId(dataSource.getId());
                    addedItem.setParentItem(parentItem);
                    form.setDatasourceItem(addedItem);
                }
            }
            Timber.d(result.toString());
            // Children are sent only after the record itself succeeded, and only if there is no
            // action or the action allows child submission.
            if (result.isSuccess() && (formAction == null || formAction.shouldSubmitToChildDataSources())) {
                // Rows are grouped by child data source id so each child source is cleared and
                // filled in one pass. Table selections are keyed by their submit data source, and
                // table inputs by their data source.
                Map<Integer, List<SFormValue>> tableSelectionValues = new HashMap<>();
                Map<Integer, List<SFormValue>> tableInputValues = new HashMap<>();

                for (SValue parentFormItemValue : formValues) {
                    if (parentFormItemValue instanceof STableSelectionValue) {
                        TableSelectionControl control = (TableSelectionControl) config.getControlById(parentFormItemValue.getControlId());
                        int childDsId = control.getSubmitDataSourceId();
                        STableSelectionValue tableInputValue = (STableSelectionValue) parentFormItemValue;

                        List<SFormValue> tableSelectionSetValues = tableSelectionValues.get(childDsId);
                        if (tableSelectionSetValues == null) {
                            tableSelectionSetValues = new ArrayList<>();
                            tableSelectionValues.put(childDsId, tableSelectionSetValues);
                        }
                        tableSelectionSetValues.addAll(tableInputValue.getRows());
                    } else if (parentFormItemValue instanceof STableInputValue) {
                        AbstractTableInput tableInput = (AbstractTableInput) config.getControlById(parentFormItemValue.getControlId());
                        STableInputValue tableInputValue = (STableInputValue) parentFormItemValue;
                        int childDsId = tableInput.getDataSourceId();

                        List<SFormValue> tableInputSetValues = tableInputValues.get(childDsId);
                        if (tableInputSetValues == null) {
                            tableInputSetValues = new ArrayList<>();
                            tableInputValues.put(childDsId, tableInputSetValues);
                        }
                        tableInputSetValues.addAll(tableInputValue.getRows());
                    }
                }
                // Table inputs go first and replace existing children (clear flag true). Table
                // selections are then added without removing anything.
                for (Integer childDsId : tableInputValues.keySet()) {
                    // The parent map passed here already contains any generated relation keys, so
                    // the children receive the same parent key that was stored.
                    sendToChildDatasource(dataSource.getId(), valuesForDataSource, childDsId,
                            tableInputValues.get(childDsId), true, form.getMode());
                }
                for (Integer childDsId : tableSelectionValues.keySet()) {
                    sendToChildDatasource(dataSource.getId(), valuesForDataSource, childDsId,
                            tableSelectionValues.get(childDsId), false, form.getMode());
                }
            } else {
                Timber.e("Can`t add record to datasource: " + dataSourceId + " " + valuesForDataSource.toString());
            }
            // A child exception, such as a failed removal of old children, reaches the catch after
            // the parent record is written, so the parent is saved but the result is a failure.
            actionResult.setSuccess(result.isSuccess());
        } catch (Exception e) {
            Timber.e(e);
            actionResult.setSuccess(false);
            actionResult.setResult(e.getMessage());
        }
        return actionResult;
    }

    /**
     * Sends a group of rows to one child data source, linked by the relationship between the child
     * and the parent.
     */
    private void sendToChildDatasource(int parentDsId, Map<String, String> parentValues, int childDsId,
                                       Collection<SFormValue> childValues, boolean clearChildrenBeforeSubmit, int mode) throws Exception {
        DataSource childDataSource = config.getDataSourceById(childDsId);
        DataSource parentDataSource = config.getDataSourceById(parentDsId);
        Relationship relation = RelationshipUtils.getCommonRelationship(childDataSource, parentDataSource);

        // Without a relationship between the two sources, nothing is removed or sent, and no error
        // is raised.
        if (relation != null) {
            String parentIdField = relation.getParentIdField();
            // The parent key is read from the parent's submitted field map and may be null if that
            // map lacks the field.
            String parentIdFieldValue = parentValues.get(parentIdField);
            if (clearChildrenBeforeSubmit) {
                removeChildren(relation, parentIdFieldValue, childValues);
            }

            for (SFormValue childValue : childValues) {
                Map<String, String> childIdFieldValues = null;
                // Old values are collected only when replacing table-input children in mode 2.
                // This must happen before the item is reset on the next line, because it reads
                // that item.
                if (clearChildrenBeforeSubmit && 2 == mode) {
                    childIdFieldValues = getOldChildValues(childValue.getDatasourceItem(), childValue.getValues());
                }
                // An empty item fails the update check in sendToDatasource, so every child is
                // added as a new record.
                childValue.setDatasourceItem(DatasourceItem.createEmpty());
                // The action is null here, so the child's own table rows are also cascaded to its
                // children.
                callSubmit(relation, childDataSource, childValue, parentIdFieldValue, childIdFieldValues, null);
            }
        }
    }

    /**
     * Returns the raw values of the old child record whose fields exist in the data source, are
     * not hidden, and are not mapped by the row's current controls. It returns null for a null or
     * empty item. Example: raw {a:1, b:2, c:3} where the row maps a and b is hidden gives {c:3}.
     */
    private Map<String, String> getOldChildValues(DatasourceItem datasourceItem, List<SValue> childSValues) {
        Map<String, String> childIdFieldValues;
        if (datasourceItem != null && !datasourceItem.isEmpty()) {
            childIdFieldValues = new HashMap<>();
            Map<String, String> stringMap = DataSourceUtils.getDatasourceValues(config, datasourceItem.getDataSourceId(), childSValues);
            DataSource dataSource = config.getDataSourceById(datasourceItem.getDataSourceId());
            for (Map.Entry<String, String> stringEntry : datasourceItem.getRawValues().entrySet()) {
                String key = stringEntry.getKey();
                DataField field = dataSource.getFieldById(key);
                if (field != null && !field.isHidden()) {
                    if (!stringMap.containsKey(key)) {
                        childIdFieldValues.put(key, stringEntry.getValue());
                    }
                }
            }
        } else {
            childIdFieldValues = null;
        }
        return childIdFieldValues;
    }

    /**
     * Deletes the existing children of one parent before they are written again. Any failure,
     * thrown or reported, ends in an exception so the caller's submit fails.
     */
    private void removeChildren(final Relationship relation, final String parentIdFieldValue,
                                final Collection<SFormValue> childValues) throws Exception {
        boolean removed = true;
        try {
            String childIdField = relation.getChildIdField();
            int childDataSourceId = relation.getChildDataSourceId();
            switch (relation.getType()) {
                case ONE_TO_ONE:
                case ONE_TO_MANY:
                    // Removes every child record whose child id field equals the parent's key
                    // value.
                    removed = DataSourceManager.getInstance().removeAll(childDataSourceId, childIdField, parentIdFieldValue).isSuccess();
                    break;
                case MANY_TO_MANY:
                    int junctionTableId = relation.getJunctionTableId();
                    // For many-to-many, junction rows for this parent are removed first, then the
                    // child records named by each row's child id field. A new row, without a
                    // datasource item, has no record to remove.
                    removed = DataSourceManager.getInstance().removeAll(junctionTableId, "currentId", parentIdFieldValue).isSuccess();
                    // Only rows that already have an item supply a child key, since new rows have
                    // no stored record.
                    List<String> childIdFieldValues = new ArrayList<>();
                    for (SFormValue formValue : childValues) {
                        if (formValue.getDatasourceItem() != null) {
                            String value = formValue.getDatasourceItem().getRawValues().get(childIdField);
                            childIdFieldValues.add(value);
                        }
                    }
                    RemoveDataQuery removeDataQuery = RemoveDataQuery.createForValues(childDataSourceId, childIdField, childIdFieldValues);
                    // The &= makes a failure of either removal mark the whole removal as failed.
                    // Both removals still run.
                    removed &= DataSourceManager.getInstance().remove(removeDataQuery, null).isSuccess();
                    break;
            }
        } catch (Exception e) {
            Timber.e(e);
            removed = false;
        }
        // The rows are not added again over old ones that are still there: the submit fails.
        if (!removed) {
            throw new Exception("Can`t remove old child records of datasource: " + relation.getChildDataSourceId());
        }
    }

    /**
     * The parent key is read from the task's own form, not from dataSourceData, so rows in a
     * multiple add share the parent item's key. Without a parent item, each call draws a fresh
     * guid, and each row gets a different key.
     */
    private ActionResult callSubmit(final Relationship relation, final DataSource dataSource, final SFormValue dataSourceData, FormAction formAction) throws Exception {
        String parentIdFieldValue = getFieldValueForParentDatasourceRelation(relation.getParentIdField(), getFormValue(), Utils.guid());
        return callSubmit(relation, dataSource, dataSourceData, parentIdFieldValue, null, formAction);
    }

    private ActionResult callSubmit(final Relationship relation, final DataSource dataSource,
                                    final SFormValue dataSourceData, final String parentIdFieldValue,
                                    final Map<String, String> childIdFieldValues, FormAction formAction) throws Exception {
        ActionResult result = new ActionResult();
        switch (relation.getType()) {
            case ONE_TO_ONE:
            case ONE_TO_MANY:
                String parentIdField = relation.getParentIdField();
                String childIdField = relation.getChildIdField();
                // For one-to-one and one-to-many, the child's own child id field is set to the
                // parent key.
                result = sendToDatasource(dataSource.getId(), dataSourceData, childIdField,
                        parentIdFieldValue, childIdFieldValues, formAction);
                break;
            case MANY_TO_MANY:
                int junctionTableId = relation.getJunctionTableId();
                parentIdField = relation.getParentIdField();
                childIdField = relation.getChildIdField();
                // For many-to-many, the child's key is resolved first. A junction row then links
                // "currentId" (parent) to "relatedId" (child), and the child is sent with that
                // key. If the junction insert fails, the child is not sent and a failed result is
                // returned.
                String childFieldValue = getFieldValueForChildDatasourceRelation(
                        relation.getChildDataSourceId(), childIdField, dataSourceData, Utils.guid(),
                        childIdFieldValues);
                Map<String, String> junctionTableData = new HashMap<>();
                junctionTableData.put("currentId", parentIdFieldValue);
                junctionTableData.put("relatedId", childFieldValue);
                DataSourceAddResult addJunctionTableResult = DataSourceManager.getInstance().add(junctionTableId, junctionTableData);
                if (addJunctionTableResult.isSuccess()) {
                    result = sendToDatasource(dataSource.getId(), dataSourceData, childIdField,
                            childFieldValue, childIdFieldValues, formAction);
                } else {
                    Timber.e("Can`t add record to junction table: " + junctionTableId);
                }
                break;
        }
        return result;
    }

    /**
     * Searches only the parent item's values for the field. A missing parent, or a field the
     * parent lacks, falls back to defaultValue.
     */
    private String getFieldValueForParentDatasourceRelation(String parentIdField, SFormValue form,
                                                            String defaultValue) {
        String result = null;
        String where = null;
        if (form.getDatasourceItem() != null && form.getDatasourceItem().getParentItem() != null) {
            where = "Data source"; // FieldId from parent datasource item
            DatasourceItem datasourceItem = form.getDatasourceItem().getParentItem();
            result = findValue(datasourceItem, parentIdField);
        }
        if (result == null) {
            where = "Guid";
            result = defaultValue;
        }
        Timber.d("Relation: " + where + " : " + parentIdField + " : " + result);
        return result;
    }

    /**
     * Lookup order is form controls, then the form's datasource item, then carried-over child
     * values, then defaultValue. Blank counts as missing, so a form value of "" moves the search
     * on to the item.
     */
    private String getFieldValueForChildDatasourceRelation(int childDataSourceId, String parentIdField, SFormValue form,
                                                           String defaultValue, Map<String, String> childIdFieldValues) {

        String where = "Form value";
        String result = findValue(childDataSourceId, form, parentIdField);

        if (StringUtils.isBlank(result)) {
            where = "Data source item";
            DatasourceItem datasourceItem = form.getDatasourceItem();
            result = findValue(datasourceItem, parentIdField);
        }

        if (StringUtils.isBlank(result)) {
            where = "Relation";
            result = findValue(childIdFieldValues, parentIdField);
        }
        if (StringUtils.isBlank(result)) {
            where = "Guid";
            result = defaultValue;
        }
        Timber.d("Relation: " + where + " : " + parentIdField + " : " + result);
        return result;
    }

    /**
     * Returns the string form of the first value whose control maps, for this data source, to the
     * requested field. Controls without a field id mapping are skipped.
     */
    private String findValue(int dataSourceId, SFormValue form, String parentIdField) {
        for (SValue sValue : form.getValues()) {
            String controlId = sValue.getControlId();
            Control button = config.getControlById(controlId);
            if (button instanceof HasFieldId) {
                FieldId fieldId = ((HasFieldId) button).getFieldId();
                if (fieldId == null) {
                    Timber.e("Field is NULL for control:" + controlId + " parentFieldId:" + parentIdField + " datasource:" + dataSourceId);
                } else {
                    String id = fieldId.getId(dataSourceId);
                    if (StringUtils.equals(id, parentIdField)) {
                        return sValue.toString();
                    }
                }
            }
        }
        return null;
    }

    private String findValue(final Map<String, String> childIdFieldValues, final String parentIdField) {
        // Returns null for a null map, an empty map, or a missing key.
        return childIdFieldValues != null && !childIdFieldValues.isEmpty() && childIdFieldValues.containsKey(parentIdField) ? childIdFieldValues.get(parentIdField) : null;
    }

    /**
     * Reads the item's SValue map, not its raw strings, and returns the value's toString form. It
     * returns null when the item is null or lacks the field.
     */
    private String findValue(final DatasourceItem datasourceItem, final String parentIdField) {
        String result = null;
        if (datasourceItem != null) {
            Map<String, SValue> values = datasourceItem.getValues();
            if (values.containsKey(parentIdField)) {
                result = values.get(parentIdField).toString();
            }
        }
        return result;
    }

    /**
     * Assembles the server command from the app database id, the current user's id and serialized
     * user info, the device id, and the two maps as JSON text.
     */
    private CustomListOperationCommand createCustomListOperationCommand(String operationName, int dataSourceId,
                                                                        HashMap<String, String> fieldMap,
                                                                        Map<String, String> inputControlsMap) {

        int appDbId = config.getAppDbId();
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        int userId = userInfo.getID();
        String userInfoString = NewSnappiiRequestor.getUserInfo(userInfo).toString();
        String deviceId = Utils.getDeviceId();
        // Example: fieldMap {name: "A"} becomes the set clause {"name":"A"}.
        String setClause = new JSONObject(fieldMap).toString();
        String inputClause = new JSONObject(inputControlsMap).toString();

        return new CustomListOperationCommand.Builder(operationName)
                .setUserId(userId)
                .setAppDbId(appDbId)
                .setDataSourceId(dataSourceId)
                .setSetClause(setClause)
                .setInputClause(inputClause)
                .setDeviceId(deviceId)
                .setUserInfo(userInfoString)
                .build();
    }
}
