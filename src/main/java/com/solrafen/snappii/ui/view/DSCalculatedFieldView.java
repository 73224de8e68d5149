package com.solrafen.snappii.ui.view;


import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.values.SCalculatedFieldValue;
import com.solrafen.snappii.values.SValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

/**
 * The value of a calculated field that the server computes over a data source's rows: its refresh
 * tasks ask the server for it.
 */
public final class DSCalculatedFieldView {

    private DSCalculatedFieldView() {
    }

    /**
     * Asks the server for the value of the field that the starting value belongs to, with the
     * filter values kept for a window's key, and tells the listener the new value. The value
     * holds the row of results; its text is the field's result. A filter lacking values gives an
     * empty value; a failed request gives the starting value back.
     */
    public abstract static class RefreshTask {
        /**
         * The last value of each field, by its query, for refreshes that allow it.
         */
        private static final Map<String, SValue> CACHE = new ConcurrentHashMap<>();

        private final SValue initialValue;
        private final RefreshListener listener;
        private boolean allowCache = true;

        public interface RefreshListener {
            void onStart();

            void onFinish(SValue sValue);
        }

        protected RefreshTask(SValue initialValue, RefreshListener listener) {
            this.initialValue = initialValue;
            this.listener = listener;
        }

        /**
         * Whether a value got earlier for the same query may be given without asking the server.
         */
        public void setAllowCache(boolean allowCache) {
            this.allowCache = allowCache;
        }

        public void refresh(String key) {
            listener.onStart();
            Control control = SnappiiApplication.getConfig().getControlById(initialValue.getControlId());
            if (!(control instanceof DSCalculatedField) || !((DSCalculatedField) control).isFilterReady(key)) {
                listener.onFinish(new SCalculatedFieldValue(initialValue.getControlId()));
                return;
            }
            DSCalculatedField field = (DSCalculatedField) control;
            SelectDataQuery query = new SelectDataQuery();
            query.setDataSourceId(field.getDataSourceId());
            query.setWhereItems(field.getServerFilter().replaceVariables(key).whereItems);
            query.setAggregates(field.getAggregates());
            query.setPageSize(0);
            String cacheKey = field.getControlId() + "|" + cacheText(query);
            SValue cached = CACHE.get(cacheKey);
            if (allowCache && cached != null) {
                listener.onFinish(cached);
                return;
            }
            select(query, cacheKey, field);
        }

        protected abstract void select(SelectDataQuery query, String cacheKey, DSCalculatedField field);

        protected void finish(DataSourceSelectResult result, String cacheKey, DSCalculatedField field) {
            if (result == null || !result.isSuccess()) {
                Timber.e("Calculation of " + field.getControlId() + " failed: " + (result != null ? result.getErrorMessage() : null));
                listener.onFinish(initialValue);
                return;
            }
            SCalculatedFieldValue value = new SCalculatedFieldValue(field.getControlId());
            DatasourceItem aggregates = result.getAggregates();
            value.setDatasourceItem(aggregates);
            SValue aggregate = aggregates != null ? aggregates.getValues().get(field.getResultName()) : null;
            if (aggregate != null) {
                String text = aggregate.getTextValue() != null ? aggregate.getTextValue() : aggregate.toString();
                value.setTextValue(text);
                value.setEmpty(text.isEmpty());
            }
            CACHE.put(cacheKey, value);
            listener.onFinish(value);
        }

        protected void fail(Exception exception) {
            Timber.e(exception);
            listener.onFinish(initialValue);
        }

        private static String cacheText(SelectDataQuery query) {
            StringBuilder text = new StringBuilder();
            for (WhereItem item : query.getWhereItems()) {
                text.append(item.getField() != null ? item.getField().getId() : null).append(item.getCondition())
                        .append(item.getQueryVars()).append(item.getOperator()).append(';');
            }
            return text.toString();
        }
    }

    /**
     * Asks the server in the background; the listener is told on the main thread.
     */
    public static class RefreshTaskAsync extends RefreshTask {
        public RefreshTaskAsync(SValue initialValue, RefreshListener listener) {
            super(initialValue, listener);
        }

        @Override
        protected void select(SelectDataQuery query, final String cacheKey, final DSCalculatedField field) {
            DataSourceManager.getInstance().select(query, new AsyncHandler<DataSourceSelectResult>() {
                @Override
                public void onSuccess(DataSourceSelectResult result) {
                    finish(result, cacheKey, field);
                }

                @Override
                public void onError(Exception exception) {
                    fail(exception);
                }
            });
        }
    }

    /**
     * Asks the server on the calling thread; the listener is told before refresh returns.
     */
    public static class RefreshTaskSync extends RefreshTask {
        public RefreshTaskSync(SValue initialValue, RefreshListener listener) {
            super(initialValue, listener);
        }

        @Override
        protected void select(SelectDataQuery query, String cacheKey, DSCalculatedField field) {
            DataSourceSelectResult result;
            try {
                result = DataSourceManager.getInstance().selectSync(query);
            } catch (Exception e) {
                fail(e);
                return;
            }
            finish(result, cacheKey, field);
        }
    }
}
