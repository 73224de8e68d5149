package com.solrafen.snappii.database;

import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;

/**
 * Runs the app's queries on its data sources.
 */
public class DataSourceManager {
    private static final DataSourceManager INSTANCE = new DataSourceManager();

    public static DataSourceManager getInstance() {
        return INSTANCE;
    }

    public DataSourceSelectResult selectSync(SelectDataQuery query) {
        throw new UnsupportedOperationException();
    }

    public void clearMemoryCache() {
    }
}
