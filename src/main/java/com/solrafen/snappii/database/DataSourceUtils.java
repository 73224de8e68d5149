/*
 * Converts data between datasource records and form controls in both directions. Incoming field
 * strings are parsed by fillDataSourceItem into typed SValue objects, chosen by the datasource
 * field type through createSValueForField, and the raw strings are kept beside them. getSValues
 * and the get…FromDatasourceItem methods then copy those typed values onto controls. For location,
 * video, code, document and multiple-choice controls they merge several datasource fields into one
 * composite value. Going the other way, getDatasourceValues, the table-selection, PDF-form and
 * custom-command variants flatten form values back into string maps, with dates sent as UTC text.
 * Most methods read the shared application Config, and several return an empty result when it is
 * null.
 */
package com.solrafen.snappii.database;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataMapping;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PdfFormDataMapping;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TableSelectionDataMapping;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.LogoutOAuthCommand;
import com.solrafen.snappii.ui.view.PDFForms.FieldType;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAudioValue;
import com.solrafen.snappii.values.SBooleanValue;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SNumericValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;
import com.solrafen.snappii.values.SVideoValue;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public final class DataSourceUtils {
    /**
     * Negative result codes that tell failure kinds apart; the custom code sits far below the
     * others so it stays clear of the small consecutive range.
     */
    public static int ERROR_DATASOURCE = -1;
    public static int ERROR_USER_TOKEN_EXPIRED = -2;
    public static int ERROR_RESPONSE_ERROR = -3;
    public static int ERROR_APPCREATOR_TOKEN_EXPIRED = -4;
    public static int ERROR_RESPONSE_PARSING_ERROR = -5;
    public static int ERROR_CUSTOM_CONSUMER_TOKEN_EXPIRED_OR_MISSING = -6;
    public static int ERROR_CUSTOM = -100;

    /**
     * Collects the datasources whose web settings use the "user" OAuth mode. Datasources without
     * web settings are skipped, and a null Config yields an immutable empty list. Both
     * hasDataSourceWithOAuth and logoutFromOAuthDataSources depend on this list.
     */
    private static List<DataSource> getDataSourceWithOAuth() {
        List<DataSource> result = new ArrayList<DataSource>();
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            result = Collections.emptyList();
        } else {
            for (DataSource dataSource : config.getDataSources()) {
                if (dataSource.getWebSettings() != null && "user".equals(dataSource.getWebSettings().getoAuthMode())) {
                    result.add(dataSource);
                }
            }
        }
        return result;
    }

    /**
     * Reads the value a control is bound to from a datasource item. The control's FieldId is
     * resolved for the item's datasource, so one control can point at different fields in
     * different datasources. A null item leaves the datasource id null, and the lookup then
     * returns null.
     */
    public static SValue getValueFromDatasourceItem(DatasourceItem dsItem, Control btnWithField) {
        SValue btnValue = null;
        FieldId fieldId = getDatasourceFieldIdForButton(btnWithField);
        if (fieldId != null) {
            Integer dataSourceId = null;
            if (dsItem != null) {
                dataSourceId = dsItem.getDataSourceId();
            }
            // A field marked "don't use" for this datasource yields null instead of a value, so
            // the control stays unfilled.
            if (!fieldId.isDontUse(dataSourceId)) {
                String id = dataSourceId != null ? fieldId.getId(dataSourceId) : fieldId.getId();
                btnValue = getValueFromDSByFiledId(dsItem, id);
                if (btnValue != null) {
                    // Boolean values carry the control's own yes and no labels, so they are copied
                    // onto the clone after it is read from the item.
                    if (btnValue instanceof SBooleanValue) {
                        if (btnWithField instanceof BooleanInput) {
                            SBooleanValue booleanBtnValue = (SBooleanValue) btnValue;
                            BooleanInput booleanInput = (BooleanInput) btnWithField;
                            booleanBtnValue.setYesValue(booleanInput.getYesValue());
                            booleanBtnValue.setNoValue(booleanInput.getNoValue());

                        }

                    }
                }
            }
        }
        return btnValue;
    }

    /**
     * Returns a copy of the item's value for the field, never the stored instance. Cloning under a
     * fresh guid means later edits by the form cannot change the cached item. A blank id or a null
     * item returns null, and a missing field is only logged before null is returned.
     */
    public static SValue getValueFromDSByFiledId(DatasourceItem dsItem, String id) {
        SValue result = null;

        if(StringUtils.isNotBlank(id) && dsItem != null) {
            Map<String, SValue> fields = dsItem.getValues();
            result = fields.get(id);

            if (result != null) {
                result = result.clone(Utils.guid());
            } else {
                Timber.i("Field not found: " + id + ". DatasourceId = "
                        + dsItem.getDataSourceId());
            }
        }

        return result;
    }

    /**
     * Selects the items of the linked datasource for the given parent item.
     * CAUTION: This is a SYNC operation and MUST be performed in the background thread
     */
    public static DataSourceSelectResult getOneToOneDatasourceItemSync(int linkedDataSourceId, DatasourceItem parentDsItem, NewSnappiiRequestor requestor) {
        SelectDataQuery q = new SelectDataQuery();
        q.setDataSourceId(linkedDataSourceId);
        q.setParentDataSourceItem(parentDsItem);
        DataSourceSelectResult linkedResult = null;
        try {
            linkedResult = DataSourceManager.getInstance().selectSync(q);
        } catch(Exception wsex) {
            Timber.e(wsex);
        }
        return linkedResult;
    }

    /**
     * Only controls that implement HasFieldId are bound to a datasource field; every other control
     * gives null.
     */
    public static FieldId getDatasourceFieldIdForButton(Control btn) {
        FieldId result = null;
        if (btn instanceof HasFieldId) {
            HasFieldId btnWithField = (HasFieldId) btn;
            result = btnWithField.getFieldId();
        }
        return result;
    }

    /**
     * Maps a datasource field type string to the matching SValue subtype. For example, "datetime"
     * goes to the calendar creator with its type kept, and "address" is stored as plain text. An
     * unknown type is logged and gives null, and callers store that null as the field's value.
     */
    public static SValue createSValueForField(final String fieldType, final String fieldName, final String fieldValue) {
        SValue result = null;

        switch (fieldType) {
            case "text":
            case "address": {
                result = createSValueForTextField(fieldValue);
                break;
            }
            case "numeric": {
                result = createSValueForNumericField(fieldValue);
                break;
            }
            case "image": {
                result = createSValueForImageField(fieldValue);
                break;
            }
            case "audio": {
                result = createSValueForAudioField(fieldValue);
                break;
            }
            case "video": {
                result = createSValueForVideoField(fieldValue);
                break;
            }
            case "location": {
                result = createSValueForLocationField(fieldValue);
                break;
            }
            case "boolean": {
                result = createSValueForBooleanField(fieldValue);
                break;
            }
            case "time":
            case "date":
            case "datetime":
            case "fulltime": {
                result = createSValueForAllDateTimeField(fieldValue, fieldType);
                break;
            }
            default: {
                Timber.e("Unimplemented type: " + fieldType + " for FieldName: " + fieldName);
                break;
            }
        }
        return result;

    }

    /**
     * A blank string leaves the value in its freshly created state; only non-blank text marks it
     * filled.
     */
    private static SValue createSValueForTextField(final String fieldValue) {
        SValue result = new SValue();
        if (StringUtils.isNotBlank(fieldValue)) {
            result.setTextValue(fieldValue);
            result.setEmpty(false);
        }
        return result;
    }

    /**
     * Unlike the other creators, this stores the text even when it is blank or null and does not
     * touch the empty flag here.
     */
    private static SValue createSValueForNumericField(final String fieldValue) {
        SNumericValue result = new SNumericValue();
        result.setTextValue(fieldValue);
        return result;
    }

    private static SValue createSValueForImageField(final String fieldValue) {
        SImageValue result = new SImageValue();
        if (StringUtils.isNotBlank(fieldValue)) {
            result.setPath(fieldValue);
            result.setEmpty(false);
        }
        return result;
    }

    private static SValue createSValueForAudioField(final String fieldValue) {
        SAudioValue result = new SAudioValue();
        if (StringUtils.isNotBlank(fieldValue)) {
            result.setPath(fieldValue);
            result.setEmpty(false);
        }
        return result;
    }

    private static SValue createSValueForVideoField(final String fieldValue) {
        SVideoValue result = new SVideoValue();
        if (StringUtils.isNotBlank(fieldValue)) {
            result.setPath(fieldValue);
            result.setEmpty(false);
        }
        return result;
    }

    /**
     * Accepts "lat,lng" or a form with four comma-separated parts. Any parse failure is logged and
     * falls through to an empty location, so this method never returns null.
     */
    private static SValue createSValueForLocationField(final String fieldValue) {
        SLocationValue result = null;
        if (StringUtils.isNotBlank(fieldValue)) {
            try {
                SLocationValue location = new SLocationValue();
                String[] splittedLoc = fieldValue.split(",");
                // Two parts are parsed with Double.parseDouble, so "12.5,30.25" becomes latitude
                // 12.5 and longitude 30.25.
                if (splittedLoc.length == 2) {
                    location.setLatitude(Double.parseDouble(splittedLoc[0]));
                    location.setLongitude(Double.parseDouble(splittedLoc[1]));
                } else if (splittedLoc.length == 4) {
                    // coordinates written with a comma as decimal separator
                    DecimalFormat format = new DecimalFormat();
                    // The separator and the parser both come from the same default-locale
                    // DecimalFormat, so the rebuilt numbers parse under any locale. For example,
                    // "12,5,30,25" with '.' as separator becomes "12.5" and "30.25".
                    char decimalSeparator = format.getDecimalFormatSymbols().getDecimalSeparator();

                    String lat = splittedLoc[0] + decimalSeparator + splittedLoc[1];
                    location.setLatitude(format.parse(lat.trim()).doubleValue());

                    String lng = splittedLoc[2] + decimalSeparator + splittedLoc[3];
                    location.setLongitude(format.parse(lng.trim()).doubleValue());
                }
                location.setEmpty(false);
                result = location;
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        if (result == null) {
            result = SLocationValue.createEmpty();
        }
        return result;
    }

    /**
     * Uses isNotEmpty rather than isNotBlank, so a whitespace-only string still counts as a set
     * boolean text.
     */
    private static SValue createSValueForBooleanField(final String fieldValue) {
        SBooleanValue result = new SBooleanValue();
        if (StringUtils.isNotEmpty(fieldValue)) {
            result.setTextValue(fieldValue);
            result.setEmpty(false);
        }
        return result;
    }

    /**
     * The date format is set before parsing, so even a blank or unparsable value still records
     * whether it is a date, time, datetime or full time. A ParseException is logged and leaves the
     * value empty.
     */
    private static SValue createSValueForAllDateTimeField(final String fieldValue, final String dsFieldType) {
        DataType dateType = DateTimeUtils.convertDataFieldTypeToDateType(dsFieldType);
        SCalendarValue result = new SCalendarValue();
        result.setFormat(dateType);
        if (StringUtils.isNotBlank(fieldValue)) {
            try {
                // The string is read as UTC, and the resulting Date is placed in a Calendar in the
                // default time zone for display.
                Date rootTimeParsed = DateTimeUtils.parseUTCStringDate(fieldValue, dsFieldType);
                Calendar now = Calendar.getInstance();
                now.setTime(rootTimeParsed);
                result.setCalendar(now);
                result.setEmpty(false);
            } catch (ParseException e) {
                Timber.e(e);
            }
        }

        return result;
    }

    /**
     * A field named "result" is always treated as plain text without checking the datasource
     * schema. Any other name is looked up in the datasource, and a name the datasource does not
     * define returns null.
     */
    public static SValue getSValueForField(final DataSource ds, final String fieldName, final String fieldValue) {
        SValue result = null;
        if ("result".equals(fieldName)) {
            result = SValue.createEmpty();
            result.setTextValue(fieldValue);
            result.setEmpty(false);
        } else {
            DataField dsField = ds.getFieldById(fieldName);
            if (dsField != null) {
                result = createSValueForField(dsField.getFieldType(), fieldName, fieldValue);
            }
        }
        return result;
    }

    /**
     * Only fills fields that name an aggregate function. The function decides the resulting type
     * against the datasource, and a null type leaves the item untouched for that field.
     */
    public static void fillAggregateDataSourceItem(final DataSource ds, final DatasourceItem dsItem, final Aggregates aggregates,
                                                   final String fieldName, final String fieldValue) {
        if (aggregates != null) {
            Map<String, AggregateFunction> functions = aggregates.getAggregateFunctions();
            if (functions.containsKey(fieldName)) {
                AggregateFunction af = functions.get(fieldName);
                String fieldType = af.getFieldType(ds);
                if (fieldType != null) {
                    SValue value = DataSourceUtils.createSValueForField(fieldType, fieldName, fieldValue);
                    dsItem.getValues().put(fieldName, value);
                }
            }
        }
    }

    /**
     * Four system columns go into dedicated properties of the item instead of its typed value map.
     * Every other field is parsed into an SValue by the datasource's type for it. The raw string
     * is recorded for both kinds whenever name and value are non-null.
     */
    public static void fillDataSourceItem(final DataSource ds, final DatasourceItem dsItem, final String fieldName, final String fieldValue) {
        boolean systemField = false;

        if (DataField.USER_ID.equals(fieldName)) {
            String fieldValueCorrect = makeUserId(fieldValue);
            dsItem.setSnappiiUserId(fieldValueCorrect);
            systemField = true;
        } else if (DataField.PRIMARY_KEY.equals(fieldName)) {
            dsItem.setSnappiiPrimaryKey(fieldValue);
            systemField = true;
        } else if (DataField.LAST_UPDATE.equals(fieldName)) {
            try {
                // Locale.US keeps the fixed pattern parsing the same on devices whose default
                // locale uses other digits. A parse failure is only logged, and the field is still
                // treated as a system field.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
                Date lastUpdateDate = dateFormat.parse(fieldValue);
                dsItem.setSnappiiLastUpdate(lastUpdateDate);
            } catch (Exception e) {
                Timber.e(e.getMessage());
            }
            systemField = true;
        } else if (DataField.IS_DELETED.equals(fieldName)) {
            dsItem.setSnappiiIsDeleted(Boolean.parseBoolean(fieldValue));
            systemField = true;
        }

        if (fieldName != null && fieldValue != null) {
            dsItem.getRawValues().put(fieldName, fieldValue);
        }

        if (!systemField) {
            SValue value = getSValueForField(ds, fieldName, fieldValue);
            dsItem.getValues().put(fieldName, value);
        }

    }

    /**
     * The user id may come as a JSON array; the first non-empty element is used, so ["", "17"]
     * gives "17". A value that is not a JSON array is returned unchanged, and so is an array whose
     * elements are all empty.
     */
    private static String makeUserId(String fieldValue) {
        String result = fieldValue;
        if (fieldValue != null) {
            JsonParser parser = new JsonParser();
            JsonElement json = parser.parse(fieldValue);
            if (json.isJsonArray()) {
                JsonArray array = json.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    String currentId = array.get(i).getAsString();
                    if (!currentId.isEmpty()) {
                        result = currentId;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Start 0 with a page size of Integer.MAX_VALUE asks for every child of the parent in one
     * page.
     */
    public static SelectDataQuery composeChildDataSourceSelectQuery(DatasourceItem parent, int childDsId) {
        SelectDataQuery resultQuery = new SelectDataQuery();
        resultQuery.setDataSourceId(childDsId);
        resultQuery.setPageSize(Integer.MAX_VALUE);
        resultQuery.setStart(0);
        resultQuery.setParentDataSourceItem(parent);
        return resultQuery;
    }

    /**
     * Builds one form value per mapped control from an item's typed values. Mappings are grouped
     * by control id because several datasource fields can feed one control. For example, a
     * location field, an address field and a map-image field all feed one LocationInput. A null
     * Config gives an immutable empty list.
     */
    public static List<SValue> getSValues(int dataSourceId, List<? extends DataMapping> mapping, Map<String, SValue> rawValues) {
        List<SValue> result;
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<SValue>();
            Multimap<String, String> mappings = ArrayListMultimap.create();
            for (DataMapping dataMapping : mapping) {
                mappings.put(dataMapping.getInputFieldId(), dataMapping.getFieldId());
            }
            Set<String> inputFields = mappings.keySet();
            for (String controlId : inputFields) {
                Collection<String> mappedDataSourcefields = mappings.get(controlId);
                // The control's class decides how its fields are merged; composite controls use
                // the dedicated builders below.
                Control control = config.getControlById(controlId);
                SValue sValue = null;
                if (control instanceof LocationInput) {
                    sValue = getLocationValue(dataSourceId, controlId, mappedDataSourcefields, rawValues);
                } else if (control instanceof VideoInput) {
                    sValue = getVideoValue(dataSourceId, controlId, mappedDataSourcefields, rawValues);
                } else if (control instanceof CodeInput) {
                    sValue = getCodeValue(dataSourceId, controlId, mappedDataSourcefields, rawValues);
                } else if (control instanceof MultipleChoiceList) {
                    sValue = getMultipleChoiceValue(controlId, mappedDataSourcefields, rawValues);
                } else if (control instanceof DocumentUploadInput) {
                    sValue = getDocumentUploadInputValue(dataSourceId, (DocumentUploadInput) control, mappedDataSourcefields, rawValues);
                } else {
                    // For simple controls each mapped field is tried in turn and a later non-null
                    // value overwrites an earlier one. A control whose fields are all missing
                    // produces no entry.
                    for (String fieldName : mappedDataSourcefields) {
                        SValue mappedValue = rawValues.get(fieldName);
                        if (mappedValue != null) {
                            sValue = mappedValue.clone(controlId);
                        }
                    }
                }
                if (sValue != null) {
                    result.add(sValue);
                }
            }
        }
        return result;
    }


    /**
     * Combines a text field, used as the document path, and an image field, used as the preview.
     * The fields are told apart by their datasource type, not by their order. The result is empty
     * exactly when no path was found; a preview alone does not count.
     */
    private static SValue getDocumentUploadInputValue(int dataSourceId, DocumentUploadInput control, Collection<String> mappedDataSourcefields, Map<String, SValue> rawValues) {
        SPdfFormValue formValue = SPdfFormValue.createEmpty();
        formValue.setControlId(control.getControlId());

        for (String mappedDsField : mappedDataSourcefields) {
            if (rawValues.containsKey(mappedDsField)) {
                String type = getDataTypeOfMappedField(dataSourceId, mappedDsField);
                SValue sValue = rawValues.get(mappedDsField);
                switch (type) {
                    case "image":
                        formValue.setPreviewPath(((SImageValue) sValue).getPath());
                        break;
                    case "text":
                        formValue.setPath(sValue.getTextValue());
                        break;
                }
            } else {
                Timber.e("Datasource item has no value for DocumentUpload field = <" + mappedDsField + ">");
            }
        }
        formValue.setEmpty(StringUtils.isBlank(formValue.getPath()));
        return formValue;
    }

    /**
     * Each mapped field holds comma-separated choices. Splitter trims each part and drops empty
     * ones, so "a, b,,c" adds a, b and c. Choices from several mapped fields are appended to one
     * list.
     */
    private static SValue getMultipleChoiceValue(String controlId, Collection<String> mappedDataSourcefields, Map<String, SValue> rawValues) {
        SListValue listValue = SValueFactory.getSListValue(SnappiiApplication.getConfig().getControlById(controlId));
        for (String mappedDsField : mappedDataSourcefields) {
            if (rawValues.containsKey(mappedDsField)) {
                SValue sValue = rawValues.get(mappedDsField);
                Iterable<String> data = Splitter.on(',').trimResults().omitEmptyStrings().split(sValue.getTextValue());
                listValue.getData().addAll(Lists.newArrayList(data));
            } else {
                Timber.e("Datasource item has no value for MultipleChoice field = <" + mappedDsField + ">");
            }
        }
        return listValue;
    }

    /**
     * Resolves the document's URL and image field ids for this item's datasource and reuses the
     * shared document builder. A null item gives null.
     */
    public static SValue getDocumentValueFromDataSource(DocumentUploadInput control, DatasourceItem datasourceItem) {
        SValue result = null;
        if (datasourceItem != null) {
            Integer dsId = datasourceItem.getDataSourceId();
            List<String> mappedFields = Arrays.asList(control.getUrlFieldId().getId(dsId), control.getImageFieldId().getId(dsId));
            result = getDocumentUploadInputValue(dsId, control, mappedFields, datasourceItem.getValues());
        }
        return result;
    }

    /**
     * Passes the image field and the data field of the code control, and getCodeValue then tells
     * them apart by their datasource types.
     */
    public static SCodeValue getCodeValueFromDatasourceItem(CodeInput control, DatasourceItem datasourceItem) {
        SCodeValue result = null;
        if (datasourceItem != null) {
            List<String> mappedDataSourcefields = new ArrayList<String>();
            mappedDataSourcefields.add(control.getCodeImageFieldId().getId(datasourceItem.getDataSourceId()));
            mappedDataSourcefields.add(control.getCodeDataFieldId().getId(datasourceItem.getDataSourceId()));
            result = getCodeValue(datasourceItem.getDataSourceId(), control.getControlId(), mappedDataSourcefields, datasourceItem.getValues());
        }
        return result;
    }

    /**
     * The media field id is resolved per datasource, while the thumbnail id is already a plain
     * field name and is passed as is.
     */
    public static SVideoValue getVideoValueFromDatasourceItem(VideoInput control, DatasourceItem datasourceItem) {
        SVideoValue result = null;
        if (datasourceItem != null) {
            List<String> mappedDataSourcefields = new ArrayList<String>();
            mappedDataSourcefields.add(control.getFieldId().getId(datasourceItem.getDataSourceId()));
            mappedDataSourcefields.add(control.getThumbnailFieldId());
            result = getVideoValue(datasourceItem.getDataSourceId(), control.getControlId(), mappedDataSourcefields, datasourceItem.getValues());
        }
        return result;
    }
    /**
     * The player's media and thumbnail ids are plain strings. Blank ones are left out, so with
     * neither set the result is just an SVideoValue carrying the control id.
     */
    public static SVideoValue getVideoValueFromDatasourceItem(VideoPlayer control, DatasourceItem datasourceItem) {
        SVideoValue result = null;
        if (datasourceItem != null) {
            List<String> mappedDataSourcefields = new ArrayList<String>();
            if (StringUtils.isNotBlank(control.getMediaFieldId())) {
                mappedDataSourcefields.add(control.getMediaFieldId());
            }
            if (StringUtils.isNotBlank(control.getThumbnailFieldId())) {
                mappedDataSourcefields.add(control.getThumbnailFieldId());
            }
            result = getVideoValue(datasourceItem.getDataSourceId(), control.getControlId(), mappedDataSourcefields, datasourceItem.getValues());
        }
        return result;
    }

    /**
     * The video field supplies the path and its empty flag, and an image field supplies the
     * thumbnail. Missing fields are logged and skipped, and a field of any other type is ignored.
     */
    private static SVideoValue getVideoValue(int dataSourceId, String controlId, Collection<String> mappedDataSourcefields, Map<String, SValue> rawValues) {
        SVideoValue result = new SVideoValue();
        result.setControlId(controlId);
        for (String fieldName : mappedDataSourcefields) {
            if (rawValues.containsKey(fieldName)) {
                String dataTypeOfMappedField = getDataTypeOfMappedField(dataSourceId, fieldName);
                SValue rawValue = rawValues.get(fieldName);
                switch (dataTypeOfMappedField) {
                    case "video":
                        result.setPath(((SVideoValue) rawValue).getPath());
                        result.setEmpty(rawValue.isEmpty());
                        break;
                    case "image":
                        result.setThumbnail(((SImageValue) rawValue).getPath());
                        break;
                }
            } else {
                Timber.e("Datasource item has no value for Video field = <" + fieldName + ">");
            }
        }
        return result;
    }

    /**
     * Image fields give the code picture path and text fields give the decoded data. Emptiness
     * follows only the text, so a code with an image but no data is empty.
     */
    private static SCodeValue getCodeValue(int dataSourceId, String controlId, Collection<String> mappedDataSourcefields, Map<String, SValue> dsValues) {
        SCodeValue result = new SCodeValue();
        result.setControlId(controlId);
        for (String fieldName : mappedDataSourcefields) {
            if (dsValues.containsKey(fieldName)) {
                String dataTypeOfMappedField = getDataTypeOfMappedField(dataSourceId, fieldName);
                SValue dsValue = dsValues.get(fieldName);
                switch (dataTypeOfMappedField) {
                    case "image":
                        result.setPath(((SImageValue) dsValue).getPath());
                        break;
                    case "text":
                        result.setTextValue(dsValue.getTextValue());
                }
            } else {
                Timber.e("Datasource item has no value for Code field = <" + fieldName + ">");
            }
        }
        result.setEmpty(StringUtils.isBlank(result.getTextValue()));
        return result;
    }

    /**
     * Merges up to three datasource fields into one location value, told apart by type:
     * coordinates, map image and address text.
     */
    private static SLocationValue getLocationValue(int dataSourceId, String controlId, Collection<String> mappedDataSourcefields, Map<String, SValue> rawValues) {
        SLocationValue value = new SLocationValue();
        value.setControlId(controlId);
        for (String fieldName : mappedDataSourcefields) {
            if (rawValues.containsKey(fieldName)) {


                // A field that is not in the datasource schema has the type "", which matches no
                // case and leaves the value unchanged.
                String dataTypeOfMappedField = getDataTypeOfMappedField(dataSourceId, fieldName);
                SValue rawValue = rawValues.get(fieldName);
                switch (dataTypeOfMappedField) {
                    case "location":
                        value.setLatitude(((SLocationValue) rawValue).getLatitude());
                        value.setLongitude(((SLocationValue) rawValue).getLongitude());
                        break;
                    case "image":
                        value.setPath(((SImageValue) rawValue).getPath());
                        break;
                    case "address":
                        value.setDescription(rawValue.getTextValue());
                        break;
                }

            } else {
                Timber.e("Datasource item has no value for Location field = <" + fieldName + ">");
            }
        }
        // fill in map image and address from the coordinates when they are not mapped, once every
        // mapped field, the location among them, has been read
        if (StringUtils.isEmpty(value.getPath())) {
            value.setPath(LocationUtils.getMapImageUrl(value.getLatitude(), value.getLongitude(), value.getControlId()));
        }
        if (StringUtils.isEmpty(value.getDescription())) {
            value.setDescription(LocationUtils.getAddressStringByLocation(value.getLatitude(), value.getLongitude()));
        }
        return value;
    }

    /**
     * Linear search of the datasource's fields by id. It returns "" when nothing matches, so
     * callers' switches then skip the field. A Config and a datasource with this id must exist.
     */
    private static String getDataTypeOfMappedField(int dataSourceId, String fieldId) {
        DataSource mappedDataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);

        for (DataField dataField : mappedDataSource.getFields()) {
            if (dataField.getId().equals(fieldId)) {
                return dataField.getFieldType();
            }
        }
        return "";
    }

    /**
     * The reverse of getSValues: turns form values into a map from datasource field id to string.
     * Specific control types are checked before the generic HasFieldId branch. Without that order,
     * a VideoInput or DatetimeInput would be written through toString instead of its own format.
     * An exception ends the loop, but entries already added are still returned.
     */
    public static Map<String, String> getDatasourceValues(Config config, int dataSourceId, Collection<SValue> formValues) {
        Map<String, String> dsValues = new HashMap<String, String>();
        try {
            for (SValue val : formValues) {
                Control btn = config.getControlById(val.getControlId());
                // One location value can fill up to three fields: coordinates through toString,
                // the address description and the map image path.
                if (btn instanceof LocationInput) {
                    SLocationValue locationValue = (SLocationValue) val;
                    LocationInput locationButton = (LocationInput) btn;
                    FieldId locationFieldId = locationButton.getLocationFieldId();
                    if (!locationFieldId.isDontUse(dataSourceId)) {
                        String fieldIdString = locationFieldId.getId(dataSourceId);
                        String valStr = locationValue.toString();
                        dsValues.put(fieldIdString, valStr);
                    }
                    FieldId addressFieldId = locationButton.getAddressFieldId();
                    if (!addressFieldId.isDontUse(dataSourceId)) {
                        String fieldIdString = addressFieldId.getId(dataSourceId);
                        String valStr = locationValue.getDescription();
                        dsValues.put(fieldIdString, valStr);
                    }
                    FieldId mapImageFieldId = locationButton.getMapImageFieldId();
                    if (!mapImageFieldId.isDontUse(dataSourceId)) {
                        String fieldIdString = mapImageFieldId.getId(dataSourceId);
                        String valStr = locationValue.getPath() != null ? locationValue.getPath() : StringUtils.EMPTY;
                        dsValues.put(fieldIdString, valStr);
                    }

                } else if (btn instanceof CodeInput && val instanceof SCodeValue) {
                    CodeInput codeInput = (CodeInput) btn;
                    SCodeValue codeValue = (SCodeValue) val;

                    FieldId codeImageFieldId = codeInput.getCodeImageFieldId();
                    if (!codeImageFieldId.isDontUse(dataSourceId)) {
                        String fieldIdString = codeImageFieldId.getId(dataSourceId);
                        String valStr = codeValue.getPath() != null ? codeValue.getPath() : StringUtils.EMPTY;
                        dsValues.put(fieldIdString, valStr);
                    }

                    FieldId codeDataFieldId = codeInput.getCodeDataFieldId();
                    if (!codeDataFieldId.isDontUse(dataSourceId)) {
                        String fieldIdString = codeDataFieldId.getId(dataSourceId);
                        String valStr = codeValue.getTextValue();
                        dsValues.put(fieldIdString, valStr);
                    }
                } else if (btn instanceof VideoInput && val instanceof SVideoValue) {
                    VideoInput videoInput = (VideoInput) btn;
                    SVideoValue videoValue = (SVideoValue) val;

                    FieldId mediaFieldId = videoInput.getFieldId();
                    if (!mediaFieldId.isDontUse(dataSourceId)) {
                        String fieldIdString = mediaFieldId.getId(dataSourceId);
                        String valStr = videoValue.getPath() != null ? videoValue.getPath() : StringUtils.EMPTY;
                        dsValues.put(fieldIdString, valStr);
                    }
                    // The thumbnail id is a plain string, not a FieldId, so the "_dontuse_" marker
                    // is compared here directly.
                    String thumbnailFieldId = videoInput.getThumbnailFieldId();
                    if (StringUtils.isNotBlank(thumbnailFieldId) && !thumbnailFieldId.equals("_dontuse_")) {
                        String valStr = videoValue.getThumbnail() != null ? videoValue.getThumbnail() : StringUtils.EMPTY;
                        dsValues.put(thumbnailFieldId, valStr);
                    }
                } else if (btn instanceof DatetimeInput && val instanceof SCalendarValue) {
                    DatetimeInput datetimeInput = (DatetimeInput) btn;
                    SCalendarValue calendarValue = (SCalendarValue) val;

                    FieldId fieldId = datetimeInput.getFieldId();
                    if (!fieldId.isDontUse(dataSourceId)) {
                        Calendar calendar = calendarValue.getCalendar();
                        String fieldIdString = fieldId.getId(dataSourceId);
                        // A cleared or unset date is written as an empty string so the stored
                        // field is blanked, not left at its old value.
                        if (!calendarValue.isEmpty() && calendar != null) {
                            String valStr = DateTimeUtils.formatLocalDateTimeToUTC(calendarValue.getFormat(), calendarValue.getCalendar().getTime());
                            dsValues.put(fieldIdString, valStr);
                        } else {
                            dsValues.put(fieldIdString, StringUtils.EMPTY);
                        }
                    }
                } else if (btn instanceof CalculatedField &&
                        (DataType.DATETIME.equals(((CalculatedField)btn).getFieldType())
                            || DataType.DATE.equals(((CalculatedField)btn).getFieldType())
                            || DataType.TIME.equals(((CalculatedField)btn).getFieldType())
                            || DataType.FULL_TIME.equals(((CalculatedField)btn).getFieldType()))) {

                    // Calculated date fields are formatted with the control's declared field type.
                    // When no calendar is set, the field is left out of the map instead of being
                    // blanked.
                    CalculatedField calculatedField = (CalculatedField) btn;
                    SCalendarValue value = (SCalendarValue) val;
                    FieldId fieldId = calculatedField.getFieldId();
                    if (!fieldId.isDontUse(dataSourceId)) {
                        if (value.getCalendar() != null) {
                            String fieldIdString = fieldId.getId(dataSourceId);
                            String valStr = DateTimeUtils.formatLocalDateTimeToUTC(calculatedField.getFieldType(), value.getCalendar().getTime());
                            dsValues.put(fieldIdString, valStr);
                        }
                    }
                } else if (btn instanceof DocumentUploadInput && val instanceof SDocumentValue) {
                    DocumentUploadInput documentUploadInput = (DocumentUploadInput) btn;
                    SDocumentValue documentValue = (SDocumentValue) val;

                    FieldId urlFieldId = documentUploadInput.getUrlFieldId();
                    if (!urlFieldId.isDontUse(dataSourceId)) {
                        String fieldIdString = urlFieldId.getId(dataSourceId);
                        String valStr = documentValue.getPath() != null ? documentValue.getPath() : StringUtils.EMPTY;
                        dsValues.put(fieldIdString, valStr);
                    }

                    FieldId thumbnailFieldId = documentUploadInput.getImageFieldId();
                    if (!thumbnailFieldId.isDontUse(dataSourceId)) {
                        String fieldIdString = thumbnailFieldId.getId(dataSourceId);
                        String valStr = documentValue.getPreviewPath() != null ? documentValue.getPreviewPath() : StringUtils.EMPTY;
                        dsValues.put(fieldIdString, valStr);
                    }

                } else if (btn instanceof HasFieldId) { //put form values to datasource values map
                    HasFieldId btnWithFields = (HasFieldId) btn;
                    FieldId fieldId = btnWithFields.getFieldId();

                    // Labels have a field id but are display-only, so they are never written back.
                    if (!fieldId.isDontUse(dataSourceId) && !(btn instanceof Label)) {
                        String fieldIdString = fieldId.getId(dataSourceId);
                        // call toString() on every SSomething objects
                        String valStr = val.toString();
                        dsValues.put(fieldIdString, valStr);
                    }
                } else {
                    Timber.e("No fieldId " + val.getControlId());
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return dsValues;
    }

    /**
     * Each form value is matched to the first table-selection mapping whose input id equals its
     * control id, and it is written under that mapping's submit field. Images give their path and
     * every other kind gives toString. An exception ends the loop with the entries gathered so
     * far.
     */
    public static Map<String, String> getDatasourceValuesFromTableSelection(TableSelectionControl control, Collection<SValue> formValues) {
        Map<String, String> dsValues = new HashMap<String, String>();
        try {
            for (SValue val : formValues) {
                for (TableSelectionDataMapping data : control.getFields()) {
                    if (data.getInputFieldId().equals(val.getControlId())) {
                        if (val instanceof SLocationValue) {
                            dsValues.put(data.getSubmitFieldId(), val.toString());
                        } else if (val instanceof SImageValue) {
                            dsValues.put(data.getSubmitFieldId(), ((SImageValue) val).getPath());
                        } else if (val instanceof SCalendarValue) {
                            dsValues.put(data.getSubmitFieldId(),
                                    val.toString());
                        } else {
                            dsValues.put(data.getSubmitFieldId(), val.toString());
                        }
                        // Stops after the first match, so a control mapped twice only fills the
                        // first submit field.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return dsValues;
    }

    public static boolean hasDataSourceWithOAuth() {
        return !getDataSourceWithOAuth().isEmpty();
    }

    /**
     * Sends one logout command per OAuth datasource with no callback, so the calls are not
     * awaited. The datasource cache is cleared only when at least one logout was sent. Any
     * exception, such as missing user info, is logged and stops the remaining logouts.
     */
    public static void logoutFromOAuthDataSources() {
        try {
            List<DataSource> dataSourceWithOAuth = getDataSourceWithOAuth();
            for (DataSource dataSource : dataSourceWithOAuth) {
                UserLoginInfo currentUserInfo = SnappiiApplication.getInstance().getUserInfo();
                LogoutOAuthCommand command = new LogoutOAuthCommand.Builder<>()
                        .setDatasourceId(dataSource.getId())
                        .setDeviceId(Utils.getDeviceId())
                        .setUserId(currentUserInfo.getID()).build();
                NewSnappiiRequestor.getSharedInstance().doLogout(command, null);
            }
            if (!dataSourceWithOAuth.isEmpty()) {
                DataSourceManager.getInstance().clearCache();
            }
        } catch(Exception e) {
            Timber.e(e, "on oAuth logout");
        }
    }

    /**
     * Builds an update that marks a tracking session inactive. It sends the original start time
     * back and stamps the stop time with the current time in UTC. The two where items join with
     * AND, so only the row with this device's id and the given session id changes.
     */
    public static UpdateDataQuery getCloseActiveGeotrackingSessionQuery(int geoDataSourceId, String startTime, String sessionId) {
        UpdateDataQuery result = new UpdateDataQuery();
        result.setDataSourceId(geoDataSourceId);

        Map<String, String> newValues = new HashMap<String, String>();
        newValues.put("active", "False");
        newValues.put("startTime", startTime);
        newValues.put("stopTime", DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime()));
        result.setNewValues(newValues);

        DataField deviceIdField = new DataField();
        deviceIdField.setId("deviceId");
        WhereItem whereDeviceIdItem = new WhereItem(deviceIdField, AdvancedSearchCondition.EQUALS, Utils.getDeviceId(), "AND");

        DataField sessionIdField = new DataField();
        sessionIdField.setId("sessionId");
        WhereItem whereSessionIdItem = new WhereItem(sessionIdField, AdvancedSearchCondition.EQUALS, sessionId, "AND");

        result.setWhereItems(Arrays.asList(whereDeviceIdItem, whereSessionIdItem));
        return result;
    }

    /**
     * Turns a filled PDF form into datasource field values through the control's mappings. Each
     * mapping that is in use takes the value of its first matching PDF field. That value is
     * written to the main datasource field and to every sub field, converted to each target
     * field's type. A null mapping table is logged and gives an empty map.
     */
    public static Map<String, String> getDatasourceValuesFromPdfForm(Config config, PdfFormControl pdfFormControl, SPdfFormValue pdfFormValue) {
        Map<String, PdfFormDataMapping> mappings = pdfFormControl.getPdfFormDataMappings();
        DataSource ds = config.getDataSourceById(pdfFormControl.getDataSourceAction().getDataSourceId());

        Map<String, String> resultMap = new HashMap<String, String>();

        if (mappings == null) {
            Timber.w("Mapping from PDF fields to DataSource Fields is NULL ");
        } else {
            for (PdfFormDataMapping mapping : mappings.values()) {
                if (!mapping.dontUse()) {
                    String inputFieldId = mapping.getInputFieldId();
                    String datasourceFieldId = mapping.getFieldId();

                    // Filtering returns a live view over the form's field list; only its first
                    // element is read.
                    Predicate<PdfField> searchPredicate = new MappedFieldsPredicate(inputFieldId);

                    List<PdfField> pdfFormFields = pdfFormValue.getPdfFormFields();
                    Collection<PdfField> mappedFields = Collections2.filter(pdfFormFields, searchPredicate);


                    if (!mappedFields.isEmpty()) {
                        // only the first matching PdfField is used
                        PdfField mappedPdfField = mappedFields.iterator().next();

                        List<DataField> mappedDsFields = new ArrayList<DataField>();

                        // get the main DataField
                        DataField dsField = ds.getFieldById(datasourceFieldId);
                        mappedDsFields.add(dsField);

                        // get sub fields
                        List<PdfFormDataMapping.SubField> subFields = mapping.getSubFields();
                        for (PdfFormDataMapping.SubField subField : subFields) {
                            DataField subDsField = ds.getFieldById(subField.getDsField());
                            mappedDsFields.add(subDsField);
                        }

                        for (DataField mappedDsField : mappedDsFields) {
                            String stringValue = mappedPdfField.value;
                            String fieldType = mappedDsField.getFieldType();
                            // Date types are converted from local time to UTC. Location and image
                            // take the extra "location" or "map_image" value when the PDF field
                            // carries one, and otherwise keep the raw text.
                            switch (fieldType) {
                                case "date":
                                case "datetime":
                                case "time":
                                case "fulltime":
                                    stringValue = DateTimeUtils.formatLocalDateTimeToUTC(fieldType, stringValue);
                                    break;
                                case "location":
                                    if (mappedPdfField.additionalValues != null && mappedPdfField.additionalValues.containsKey("location")) {
                                        stringValue = mappedPdfField.additionalValues.get("location");
                                    }
                                    break;
                                // image is a map image URL for this control
                                case "image":
                                    if (mappedPdfField.additionalValues != null && mappedPdfField.additionalValues.containsKey("map_image")) {
                                        stringValue = mappedPdfField.additionalValues.get("map_image");
                                    }
                                    break;
                                case "boolean":
                                    // A checkbox-style field is stored as "true" only when its
                                    // value equals its enable value, and as "false" otherwise.
                                    stringValue = Boolean.toString(mappedPdfField.value.equals(mappedPdfField.enableValue));
                                    break;
                            }
                            resultMap.put(mappedDsField.getId(), stringValue);
                        }
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * The current user's id is added after the mapping, so it replaces any USER_ID value the form
     * itself produced.
     */
    public static Map<String, String> getDatasourceValuesWithUserId(Config config, int dataSourceId, Collection<SValue> formValues) {
        Map<String, String> dsValues = getDatasourceValues(config, dataSourceId, formValues);
        dsValues.put(DataField.USER_ID, String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()));
        return dsValues;
    }

    /**
     * Like getDatasourceValues, but keyed by control name rather than by datasource field id. Null
     * values and controls without a name are skipped, and a null Config gives an immutable empty
     * map.
     */
    public static Map<String, String> getValuesForCustomCommand(Config config, Collection<SValue> formValues) {
        Map<String, String> dsValues;
        if (config == null) {
            dsValues = Collections.emptyMap();
        } else {
            dsValues = new HashMap<String, String>();
            try {
                for (SValue val : formValues) {
                    if (val == null) {
                        continue;
                    }
                    Control btn = config.getControlById(val.getControlId());
                    if (btn != null && !StringUtils.isEmpty(btn.getName())) {
                        String key = btn.getName();
                        String stringValue = val.getTextValue();
                        if (btn instanceof LocationInput) {
                            SLocationValue locationValue = (SLocationValue) val;
                            stringValue = locationValue.toString();
                        } else if (btn instanceof CodeInput && val instanceof SCodeValue) {
                            SCodeValue codeValue = (SCodeValue) val;
                            stringValue = codeValue.getPath() != null ? codeValue.getPath() : StringUtils.EMPTY;
                        } else if (val instanceof SFileValue) {
                            SFileValue fileValue = (SFileValue) val;
                            stringValue = fileValue.getPath() != null ? fileValue.getPath() : StringUtils.EMPTY;
                        } else if (btn instanceof DatetimeInput && val instanceof SCalendarValue) {
                            SCalendarValue calendarValue = (SCalendarValue) val;
                            Calendar calendar = calendarValue.getCalendar();
                            if (calendar != null) {
                                stringValue = DateTimeUtils.formatLocalDateTimeToUTC(calendarValue.getFormat(), calendarValue.getCalendar().getTime());
                            } else {
                                stringValue = StringUtils.EMPTY;
                            }
                        } else if (btn instanceof CalculatedField && (DataType.DATETIME.equals(((CalculatedField)btn).getFieldType()) || DataType.DATE.equals(((CalculatedField)btn).getFieldType()) || DataType.TIME.equals(((CalculatedField)btn).getFieldType()) || DataType.FULL_TIME.equals(((CalculatedField)btn).getFieldType()))) {
                            // When a calculated date has no calendar, the value's plain text set
                            // before this chain is kept instead of an empty string.
                            CalculatedField calculatedField = (CalculatedField) btn;
                            if (((SCalendarValue) val).getCalendar() != null) {
                                stringValue = DateTimeUtils.formatLocalDateTimeToUTC(calculatedField.getFieldType(), ((SCalendarValue) val).getCalendar().getTime());
                            }
                        } else {
                            stringValue = val.toString();
                        }
                        dsValues.put(key, stringValue);
                    }
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        return dsValues;
    }

    /**
     * Picks local datasources that keep a local copy and are not yet in the given list. The filter
     * is lazy, so it reads the Config's datasources and the list each time the result is iterated.
     */
    public static Iterable<DataSource> getLocalDataSourcesNeededToSync(final List<Long> alreadySynchronized) {
        Config config = SnappiiApplication.getConfig();
        return config == null ? Collections.<DataSource>emptyList() : FluentIterable.from(config.getDataSources()).filter(new Predicate<DataSource>() {
            @Override
            public boolean apply(DataSource dataSource) {
                return dataSource != null &&
                        !dataSource.isRemote() && dataSource.getCommonSettings().isCopyDataAtLocal()
                        && !alreadySynchronized.contains((long) dataSource.getId());
            }
        });
    }

    /**
     * Numeric keys map to their own value, so "42" gives 42 and "-5" gives -5. Any other key falls
     * back to the string hash below.
     */
    public static int hashForStringKey(String key) {
        int intKey;
        try {
            intKey = Integer.parseInt(key);
        } catch (Exception e){
            intKey = hashCode(key);
        }
        return intKey;
    }

    /**
     * Same polynomial as String.hashCode, with int overflow wrapping. For example, "ab" gives 31 *
     * 97 + 98 = 3105, and null gives 0 instead of throwing.
     */
    private static int hashCode(String key) {
        int h = 0;
        if (key != null) {
            for (char c : key.toCharArray()) {
                h = (31 * h) + c;
            }
        }
        return h;
    }

    /**
     * Matches PDF fields against one mapping's input id for the PDF-to-datasource conversion.
     */
    private static class MappedFieldsPredicate implements Predicate<PdfField> {
        private String inputFieldId;

        public MappedFieldsPredicate(String inputFieldId) {
            this.inputFieldId = inputFieldId;
        }

        @Override
        public boolean apply(PdfField pdfField) {
            String inputFieldId = this.inputFieldId;
            boolean matchByFieldName;
            // The "signatureField" id matches any field of signature type, whatever its name.
            if ("signatureField".equals(inputFieldId)) {
                matchByFieldName = FieldType.SIGNATURE.equals(pdfField.itemType);
            } else {
                matchByFieldName = pdfField.name != null && pdfField.name.equals(inputFieldId);
            }
            // Since && binds tighter than ?:, a radio field that matches by name passes only if
            // its value equals its enable value. So out of a radio group sharing one name, only
            // the selected button matches.
            return matchByFieldName && pdfField.itemType == FieldType.RADIO ? Objects.equal(pdfField.enableValue, pdfField.value) : matchByFieldName;
        }
    }

}
