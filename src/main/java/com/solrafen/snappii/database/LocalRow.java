package com.solrafen.snappii.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of a data source kept on the device: its values, system fields included, as JSON.
 */
@DatabaseTable(tableName = "local_rows")
class LocalRow {
    static final String APP_ID = "appId";
    static final String DATA_SOURCE_ID = "dataSourceId";

    @DatabaseField(generatedId = true)
    long id;
    @DatabaseField(columnName = APP_ID, index = true)
    long appId;
    @DatabaseField(columnName = DATA_SOURCE_ID, index = true)
    int dataSourceId;
    @DatabaseField
    String values;
}
