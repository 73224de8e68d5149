package com.solrafen.snappii.database.query;

/**
 * Removes the rows that a select query matches.
 */
public class RemoveDataQuery {
    private final SelectDataQuery query;

    public RemoveDataQuery(SelectDataQuery query) {
        this.query = query;
    }

    public SelectDataQuery getQuery() {
        return query;
    }
}
