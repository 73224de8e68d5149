package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.ServerSearchConditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a multiple-choice list takes its choices from a data source: the rows that the server
 * search options pick (narrowed to the children of the rows picked in a parent list, when one is
 * named), in the sort options' order, each shown by the value of its field fieldId.
 */
public class ChoiceFromDBOptions {
    @SerializedName("dataSourceId")
    private int dataSourceId;
    @SerializedName("fieldId")
    private String fieldId;
    @SerializedName("parentMultipleInputId")
    private String parentMultipleInputId;
    @SerializedName("serverSearchOptions")
    private ServerSearchConditions serverSearchOptions = new ServerSearchConditions();
    @SerializedName("sortOptions")
    private List<SortOption> sortOptions = new ArrayList<>();

    public int getDataSourceId() {
        return dataSourceId;
    }

    /**
     * The field whose value is a row's choice.
     */
    public String getFieldId() {
        return fieldId;
    }

    /**
     * The id of the multiple-choice list whose picked rows are the parents of this list's rows;
     * null when there is none.
     */
    public String getParentMultipleInputId() {
        return parentMultipleInputId;
    }

    public ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }
}
