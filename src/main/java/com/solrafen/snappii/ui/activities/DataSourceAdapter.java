package com.solrafen.snappii.ui.activities;

import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a data source that a query picks, loaded page by page in the background: each
 * loadMore reads the next page of the query's page size, and the listener hears when a load starts,
 * what it brought and why it failed.
 */
public class DataSourceAdapter {

    /**
     * Hears of the adapter's loads, on the main thread.
     */
    public interface Listener {
        /**
         * The rows held were dropped.
         */
        void onCacheReset(DataSourceAdapter dataSourceAdapter);

        void onDataLoadingStarted(DataSourceAdapter dataSourceAdapter);

        /**
         * A page arrived; the adapter now holds it after the rows before.
         */
        void onDataLoaded(DataSourceAdapter dataSourceAdapter, List<DatasourceItem> newLoadedItems);

        void onDataLoadingError(Exception e);
    }

    private final SelectDataQuery query;
    private final List<DatasourceItem> items = new ArrayList<>();
    private Listener listener;
    private boolean loading;
    private int total = -1;

    /**
     * The select goes to the data source through DataSourceManager, which sends it with the app's
     * shared requestor, the one that the window passes here.
     */
    public DataSourceAdapter(SelectDataQuery query, NewSnappiiRequestor requestor) {
        this.query = query;
    }

    /**
     * Null stops the adapter telling of the loads still running.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * How many rows have been loaded.
     */
    public int getCurrentCount() {
        return items.size();
    }

    public DatasourceItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Loads the next page, unless a load is running or all the rows are loaded.
     */
    public void loadMore() {
        if (loading || total >= 0 && items.size() >= total) {
            return;
        }
        loading = true;
        if (listener != null) {
            listener.onDataLoadingStarted(this);
        }
        query.setStart(items.size());
        DataSourceManager.getInstance().select(query, new AsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(DataSourceSelectResult result) {
                loading = false;
                if (!result.isSuccess()) {
                    onError(new Exception(result.getErrorMessage()));
                    return;
                }
                total = result.getTotal();
                items.addAll(result.getItems());
                if (listener != null) {
                    listener.onDataLoaded(DataSourceAdapter.this, result.getItems());
                }
            }

            @Override
            public void onError(Exception e) {
                loading = false;
                if (listener != null) {
                    listener.onDataLoadingError(e);
                }
            }
        });
    }
}
