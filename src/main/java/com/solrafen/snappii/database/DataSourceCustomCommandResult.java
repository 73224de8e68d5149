package com.solrafen.snappii.database;

import com.solrafen.snappii.database.query.DataSourceOperationResult;

/**
 * The server's answer to a custom operation on a data source's list: success, or its error code
 * and message (DataSourceUtils.ERROR_CUSTOM when the message is the operation's own).
 */
public class DataSourceCustomCommandResult extends DataSourceOperationResult {
}
