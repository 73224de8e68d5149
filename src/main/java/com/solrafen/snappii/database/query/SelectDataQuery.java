package com.solrafen.snappii.database.query;

import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.Aggregates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Which rows of a data source to read: those the where items match (the children of a parent row,
 * when one is given), in the order the sort options give, one page of them, and the aggregates
 * computed over all that match.
 */
public class SelectDataQuery {
    private int dataSourceId;
    private int start;
    private int pageSize = 20;
    private List<WhereItem> whereItems = new ArrayList<>();
    private List<SortOption> sortOptions = new ArrayList<>();
    private Aggregates aggregates;
    private DatasourceItem parentDataSourceItem;
    private Map<String, String> requestParams;
    private boolean allowSelectFromCache = true;
    private boolean canBePerformedOnCachedData = true;

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * The page to read, from 0: the rows from start * pageSize on.
     */
    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<WhereItem> getWhereItems() {
        return whereItems;
    }

    public void setWhereItems(List<WhereItem> whereItems) {
        this.whereItems = whereItems;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(List<SortOption> sortOptions) {
        this.sortOptions = sortOptions;
    }

    public Aggregates getAggregates() {
        return aggregates;
    }

    public void setAggregates(Aggregates aggregates) {
        this.aggregates = aggregates;
    }

    public DatasourceItem getParentDataSourceItem() {
        return parentDataSourceItem;
    }

    public void setParentDataSourceItem(DatasourceItem parentDataSourceItem) {
        this.parentDataSourceItem = parentDataSourceItem;
    }

    /**
     * Further parameters that the select sends to the server with its own; null for none.
     */
    public Map<String, String> getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(Map<String, String> requestParams) {
        this.requestParams = requestParams;
    }

    /**
     * Whether the answer that the server last gave to the same query may stand in when the server
     * can't be reached.
     */
    public boolean isAllowSelectFromCache() {
        return allowSelectFromCache;
    }

    public void setAllowSelectFromCache(boolean allowSelectFromCache) {
        this.allowSelectFromCache = allowSelectFromCache;
    }

    /**
     * Whether, while the user works offline, the query may run on the server's rows kept on the
     * device instead of on the server.
     */
    public boolean isCanBePerformedOnCachedData() {
        return canBePerformedOnCachedData;
    }

    public void setCanBePerformedOnCachedData(boolean canBePerformedOnCachedData) {
        this.canBePerformedOnCachedData = canBePerformedOnCachedData;
    }
}
