package com.solrafen.snappii.database.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Several selects sent in one request and answered together.
 */
public class PackedDataQuery {
    private final List<SelectDataQuery> queries = new ArrayList<>();

    public void addQuery(SelectDataQuery query) {
        queries.add(query);
    }

    public List<SelectDataQuery> getQueries() {
        return queries;
    }
}
