package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A control's value kept on the device, as JSON, for the control and the key of the form it was
 * entered in ("" for none).
 */
@DatabaseTable(tableName = "saved_form_values")
public class SaveFormValueRecord {
    static final String CONTROL_ID = "controlId";
    static final String KEY = "formKey";

    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField(columnName = CONTROL_ID)
    private String controlId;
    @DatabaseField(columnName = KEY)
    private String key;
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String value;

    SaveFormValueRecord() {
    }
}
