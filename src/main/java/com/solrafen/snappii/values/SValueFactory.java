package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.formulas.FormulasEngine;

import org.apache.commons.lang3.StringUtils;

import java.util.LinkedHashSet;

/**
 * Makes the value that a control holds.
 */
public final class SValueFactory {
    private SValueFactory() {
    }

    /**
     * An empty list value for the control; for a list whose choices are a data source's rows, it
     * holds the rows picked (none yet).
     */
    public static SListValue getSListValue(Control control) {
        SListValue value = new SListValue();
        value.setControlId(control != null ? control.getControlId() : null);
        if (control instanceof MultipleChoiceList
                && ((MultipleChoiceList) control).getChoiceListSource() == MultipleChoiceList.ChoiceListSource.DATA_SOURCE) {
            value.setDataSourceItems(new LinkedHashSet<DatasourceItem>());
        }
        return value;
    }

    /**
     * The control's value: its field's value in the row (a video player's or video input's: its
     * video and image fields'; a code input's: its image and text fields'; a document input's: its
     * file and preview fields'; a location input's: its location field's), or the value that the
     * control starts with when the row has none (a row not yet written has no fields).
     */
    public static SValue createControlValue(Control control, DatasourceItem item) {
        SValue value = item == null || item.isEmpty() ? null
                : control instanceof VideoPlayer ? DataSourceUtils.getVideoValueFromDatasourceItem((VideoPlayer) control, item)
                : control instanceof VideoInput ? DataSourceUtils.getVideoValueFromDatasourceItem((VideoInput) control, item)
                : control instanceof CodeInput ? DataSourceUtils.getCodeValueFromDatasourceItem((CodeInput) control, item)
                : control instanceof DocumentUploadInput ? DataSourceUtils.getDocumentValueFromDataSource((DocumentUploadInput) control, item)
                : control instanceof LocationInput ? DataSourceUtils.getValueFromDSByFiledId(item,
                        ((LocationInput) control).getLocationFieldId().getId(item.getDataSourceId()))
                : DataSourceUtils.getValueFromDatasourceItem(item, control);
        if (value == null) {
            value = createEmptyValue(control);
        }
        value.setControlId(control.getControlId());
        return value;
    }

    /**
     * An empty value of the control's kind; a text input's default value when that is a plain text
     * (a formula default is DefaultValueFormulasManager's).
     */
    private static SValue createEmptyValue(Control control) {
        if (control instanceof DatetimeInput) {
            SCalendarValue value = new SCalendarValue();
            value.setFormat(((DatetimeInput) control).getFormat());
            return value;
        }
        if (control instanceof CalculatedField && isDateType(((CalculatedField) control).getFieldType())) {
            SCalendarValue value = new SCalendarValue();
            value.setFormat(((CalculatedField) control).getFieldType());
            return value;
        }
        if (control instanceof LocationInput) {
            return SLocationValue.createEmpty();
        }
        if (control instanceof BooleanInput) {
            SBooleanValue value = new SBooleanValue();
            value.setYesValue(((BooleanInput) control).getYesValue());
            value.setNoValue(((BooleanInput) control).getNoValue());
            return value;
        }
        if (control instanceof TextInput) {
            SValue value = new SValue();
            String defaultValue = ((TextInput) control).getDefaultValue();
            if (StringUtils.isNotEmpty(defaultValue) && !FormulasEngine.variablesPattern.matcher(defaultValue).find()) {
                value.setTextValue(defaultValue);
                value.setEmpty(false);
            }
            return value;
        }
        if (control instanceof AddressInput) {
            return new SAddressInputValue();
        }
        if (control instanceof MultipleChoiceList) {
            return getSListValue(control);
        }
        if (control instanceof CodeInput) {
            return new SCodeValue();
        }
        if (control instanceof VideoInput || control instanceof VideoPlayer) {
            return new SVideoValue();
        }
        if (control instanceof PhotoInput || control instanceof DrawingInput) {
            return new SImageValue();
        }
        if (control instanceof DocumentUploadInput) {
            return ((DocumentUploadInput) control).getDocumentType() == DocumentUploadInput.DocumentType.PDF
                    ? SPdfFormValue.createEmpty() : new SDocumentValue();
        }
        if (control instanceof AudioInput || control instanceof AudioPlayer) {
            return new SAudioValue();
        }
        if (control instanceof FileUploadInput) {
            // the upload input shows as a button: its title, or its image
            SDataUploadValue value = new SDataUploadValue(((FileUploadInput) control).getDocumentType());
            value.setTextValue(control.getTitle() != null ? control.getTitle() : "");
            value.setPath(control.getImageUrl() != null ? control.getImageUrl() : "");
            return value;
        }
        if (control instanceof AbstractTableInput) {
            return new STableInputValue();
        }
        return new SValue();
    }

    private static boolean isDateType(DataType type) {
        return DataType.DATETIME.equals(type) || DataType.DATE.equals(type) || DataType.TIME.equals(type)
                || DataType.FULL_TIME.equals(type);
    }
}
