package com.solrafen.snappii.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values that a query computes over its rows, by the name each result goes under.
 */
public class Aggregates {
    private final Map<String, AggregateFunction> aggregateFunctions = new LinkedHashMap<>();

    public Aggregates add(String name, AggregateFunction function) {
        aggregateFunctions.put(name, function);
        return this;
    }

    public Map<String, AggregateFunction> getAggregateFunctions() {
        return aggregateFunctions;
    }
}
