package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.AbstractTableInput;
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
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;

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
     * The control's value: its field's value in the row, or an empty value of the control's kind
     * when the row has none.
     */
    public static SValue createControlValue(Control control, DatasourceItem item) {
        SValue value = item != null ? DataSourceUtils.getValueFromDatasourceItem(item, control) : null;
        if (value == null) {
            value = createEmptyValue(control);
        }
        value.setControlId(control.getControlId());
        return value;
    }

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
            return new SBooleanValue();
        }
        if (control instanceof MultipleChoiceList) {
            return getSListValue(control);
        }
        if (control instanceof CodeInput) {
            return new SCodeValue();
        }
        if (control instanceof VideoInput) {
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
