package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedList;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The list of an advanced control's rows: each row shows its fields' values. A list with a server
 * filter shows the rows that the filter picks with the form's values, in the order that the user
 * picked, else in the control's own.
 */
public class SAdvancedListView extends ListView implements Refreshable, DataSourceAdapter.Listener {
    private final AdvancedControl control;
    private final String filterKey;
    private final ArrayAdapter<String> rows;
    private DataSourceAdapter loading;

    /**
     * @param filterKey the key of the form's window that the filter's values are kept under
     */
    public SAdvancedListView(Context context, AdvancedControl control, String filterKey) {
        super(context);
        this.control = control;
        this.filterKey = filterKey;
        rows = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        setAdapter(rows);
        refresh();
    }

    /**
     * The advanced control whose rows the list shows.
     */
    public String getControlId() {
        return control.getControlId();
    }

    /**
     * Loads the rows again; a filter that lacks its values shows none.
     */
    @Override
    public void refresh() {
        if (loading != null) {
            loading.setListener(null);
        }
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(control.getDataSourceId());
        query.setPageSize(Integer.MAX_VALUE);
        if (control instanceof AdvancedList) {
            AdvancedList list = (AdvancedList) control;
            if (!list.isFilterReady(filterKey)) {
                rows.clear();
                return;
            }
            boolean userSort = list.getClientSortOptions() != null && !list.getClientSortOptions().isEmpty();
            query.setSortOptions(userSort ? list.getClientSortOptions() : list.getSortOptions());
            list.getServerSearchOptions().assignToQuery(filterKey, query);
        }
        loading = new DataSourceAdapter(query, NewSnappiiRequestor.getSharedInstance());
        loading.setListener(this);
        loading.loadMore();
    }

    @Override
    public void onDataLoaded(DataSourceAdapter dataSourceAdapter, List<DatasourceItem> newLoadedItems) {
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceId());
        rows.clear();
        for (DatasourceItem item : newLoadedItems) {
            List<String> cells = new ArrayList<>();
            for (DataField field : dataSource.getFields()) {
                String cell = item.getRawValues().get(field.getId());
                if (StringUtils.isNotEmpty(cell)) {
                    cells.add(cell);
                }
            }
            rows.add(TextUtils.join(" | ", cells));
        }
    }

    @Override
    public void onCacheReset(DataSourceAdapter dataSourceAdapter) {
    }

    @Override
    public void onDataLoadingStarted(DataSourceAdapter dataSourceAdapter) {
    }

    @Override
    public void onDataLoadingError(Exception e) {
        Timber.e(e);
    }
}
