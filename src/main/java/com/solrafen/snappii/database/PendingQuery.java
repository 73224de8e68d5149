package com.solrafen.snappii.database;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A write to a server data source that was made while the device was offline, kept until it can
 * be sent: the request's parameters as JSON.
 */
@DatabaseTable(tableName = "pending_queries")
class PendingQuery {
    static final String APP_ID = "appId";

    @DatabaseField(generatedId = true)
    long id;
    @DatabaseField(columnName = APP_ID, index = true)
    long appId;
    @DatabaseField(dataType = DataType.LONG_STRING)
    String params;
}
