package com.solrafen.snappii.database.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answers to a packed request, each under its query's position in the pack.
 */
public class DataSourcePackedRequestResult extends DataSourceOperationResult {
    private final Map<Integer, DataSourceOperationResult> resultsMap = new LinkedHashMap<>();

    public Map<Integer, DataSourceOperationResult> getResultsMap() {
        return resultsMap;
    }
}
