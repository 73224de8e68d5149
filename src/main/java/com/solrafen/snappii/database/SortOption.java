/*
 * One sort key of a select: the field id whose values order the rows, and the direction. Gson
 * builds it with the no-arg constructor, so a missing "ascending" leaves true.
 */
package com.solrafen.snappii.database;

import com.google.gson.annotations.SerializedName;

/**
 * Orders a query's rows by a field.
 */
public class SortOption {
    @SerializedName("field")
    private String field;
    @SerializedName("ascending")
    private boolean ascending = true;

    public SortOption() {
    }

    public SortOption(String field, boolean ascending) {
        this.field = field;
        this.ascending = ascending;
    }

    public String getField() {
        return field;
    }

    public boolean isAscending() {
        return ascending;
    }
}
