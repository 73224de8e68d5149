package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.List;

/**
 * A control whose rows the server picks by a filter that reads values of the form: the filter
 * names them (its variables), and the form puts their values in, by the key of the form's window,
 * before the control asks the server.
 */
public interface ServerFilteredControl {

    /**
     * Keeps the values that the filter is to use in the window that the key names.
     */
    void setFilterValues(HashMap<String, SValue> values, String filterKey);

    /**
     * The values kept for the key, by variable; null when none were kept.
     */
    HashMap<String, SValue> getFilterValues(String filterKey);

    /**
     * The names of the form's values that the filter reads.
     */
    List<String> getFilterVariables();

    /**
     * Whether the filter has what it needs to ask the server in the window that the key names.
     */
    boolean isFilterReady(String filterKey);

    void clearFilterValues();
}
