package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user action kept on the device until it reaches the server.
 */
@DatabaseTable(tableName = "user_actions")
public class UserActionsRecord {
    @DatabaseField(generatedId = true)
    long id;
    @DatabaseField
    String userAction;

    public String getUserAction() {
        return userAction;
    }
}
