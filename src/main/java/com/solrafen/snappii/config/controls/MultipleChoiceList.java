package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A list of choices of which the user picks one or more. The choices are the config's options,
 * or the values of a data source's field in the rows that its server filter picks (dbOptions).
 */
public class MultipleChoiceList extends FieldControl implements ServerFilteredControl {

    /**
     * Where the choices come from.
     */
    public enum ChoiceListSource {
        STATIC, DATA_SOURCE
    }

    /**
     * Whether the user picks one choice or several.
     */
    public enum SelectionType {
        SINGLE, MULTIPLE
    }

    /**
     * How the list of choices shows: a plain list, or (EXTENDED) with a search field and the
     * picked choices above it.
     */
    public enum ViewMode {
        STANDARD, EXTENDED
    }

    @SerializedName("options")
    private Set<String> options = new LinkedHashSet<>();
    @SerializedName("delimiter")
    private String delimiter = ", ";
    @SerializedName("placeHolder")
    private String placeHolder;
    @SerializedName("selectionType")
    private SelectionType selectionType = SelectionType.MULTIPLE;
    @SerializedName("viewMode")
    private ViewMode viewMode = ViewMode.STANDARD;
    @SerializedName("allowAddOptions")
    private boolean allowAddOptions;
    @SerializedName("choiceListSource")
    private ChoiceListSource choiceListSource = ChoiceListSource.STATIC;
    @SerializedName("dbOptions")
    private ChoiceFromDBOptions dbOptions;

    /**
     * The config's choices, with those that the user added or that a value brought; the set
     * itself, so that additions stay with the control.
     */
    public Set<String> getOptions() {
        return options;
    }

    /**
     * What the picked choices are joined with when shown as text.
     */
    public String getDelimiter() {
        return delimiter;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public SelectionType getSelectionType() {
        return selectionType;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    /**
     * Whether the user may type in a choice that the list doesn't have.
     */
    public boolean isAllowAddOptions() {
        return allowAddOptions;
    }

    public ChoiceListSource getChoiceListSource() {
        return choiceListSource;
    }

    /**
     * The data source that gives the choices; null for a list of the config's options.
     */
    public ChoiceFromDBOptions getDbOptions() {
        return dbOptions;
    }

    /**
     * The conditions that pick the data source's rows; none for a list of the config's options.
     */
    public ServerSearchConditions getServerFilter() {
        if (dbOptions == null) {
            return new ServerSearchConditions();
        }
        return dbOptions.getServerSearchOptions();
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values, String filterKey) {
        getServerFilter().setFilterValues(values, filterKey);
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String filterKey) {
        return getServerFilter().getFilterValues(filterKey);
    }

    @Override
    public List<String> getFilterVariables() {
        return getServerFilter().getVariables();
    }

    @Override
    public boolean isFilterReady(String filterKey) {
        return getServerFilter().isFilterReady(filterKey);
    }

    @Override
    public void clearFilterValues() {
        getServerFilter().clearFilterValues();
    }
}
