package com.solrafen.snappii.database;

import java.util.List;
import java.util.Map;

/**
 * Told by DataSourceManager when rows of a data source that it listens to change.
 */
public interface DataSourceInvalidateListener {

    /**
     * What happened to the rows.
     */
    enum Reason {
        RECORD_ADDED, RECORDS_UPDATED, RECORDS_REMOVED
    }

    /**
     * @param affectedRecordsPrimaryKeys the primary keys of the rows, as far as they are known
     *                                   (never null)
     * @param values                     the values that were written; null for a removal
     */
    void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys, Map<String, String> values);
}
