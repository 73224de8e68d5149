package com.solrafen.snappii.database;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.common.Background;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.PackedDataQuery;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.RequestParams;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.SnappiiClientException;
import com.solrafen.snappii.ui.view.OfflineModeManager;
import com.solrafen.snappii.utils.Utils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * Runs the app's queries on its data sources: on the app's server for a GLOBAL query, on the
 * device for a LOCAL one. A data source that isn't remote is queried on the device unless asked
 * otherwise. A row that is removed stays, flagged deleted. The last answer of each server select
 * is kept in memory and given when the server can't be reached. The rows that the server gives are
 * also kept on the device: while the user works offline, queries of server data sources run there.
 */
public class DataSourceManager {
    /**
     * The device's data source of the shared reports that were downloaded.
     */
    public static final int SHARED_REPORTS = -1;

    /** Child rows name the primary key of their parent row in this field. */
    static final String PARENT_KEY = "snappii_parent_key";

    private static final DataSourceManager INSTANCE = new DataSourceManager();

    private final Gson gson = new Gson();
    private final Map<String, JsonObject> memoryCache = new ConcurrentHashMap<>();
    private LocalDataStore localStore;
    private Context localStoreContext;
    private final Map<Integer, List<DataSourceInvalidateListener>> invalidateListeners = new ConcurrentHashMap<>();

    public static DataSourceManager getInstance() {
        return INSTANCE;
    }

    public DataSourceSelectResult selectSync(SelectDataQuery query) throws SnappiiClientException, SQLException {
        DataSource dataSource = dataSource(query.getDataSourceId());
        boolean onDevice = dataSource != null && (!dataSource.isRemote()
                || OfflineModeManager.getInstance().isOffline() && query.isCanBePerformedOnCachedData());
        return selectSync(query, onDevice ? DataSourceType.LOCAL : DataSourceType.GLOBAL);
    }

    /**
     * Blocks on the server or the device's database, and throws when either fails.
     */
    public DataSourceSelectResult selectSync(SelectDataQuery query, DataSourceType type) throws SnappiiClientException, SQLException {
        DataSourceSelectResult result = new DataSourceSelectResult();
        DataSource dataSource = dataSource(query.getDataSourceId());
        if (dataSource == null) {
            result.setError(DataSourceUtils.ERROR_DATASOURCE, "No data source " + query.getDataSourceId());
            return result;
        }
        return toResult(query, dataSource, type == DataSourceType.GLOBAL ? selectOnServer(query) : selectOnDevice(query));
    }

    /**
     * How many rows the data source has; 0 when it can't be read.
     */
    public int getDatasourceTotalCount(int dataSourceId) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setPageSize(0);
        try {
            DataSourceSelectResult result = selectSync(query);
            return result.isSuccess() ? result.getTotal() : 0;
        } catch (SnappiiClientException | SQLException e) {
            Timber.e(e);
            return 0;
        }
    }

    /**
     * Selects in the background; the handler gets the result, or the failure, on the main thread.
     */
    public void select(final SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
        Background.run(new Callable<DataSourceSelectResult>() {
            @Override
            public DataSourceSelectResult call() throws Exception {
                return selectSync(query);
            }
        }, handler);
    }

    /**
     * Reads all of a server data source's rows again in the background, keeping them on the
     * device, then tells the data source's listeners, on the main thread, that its rows changed.
     */
    public void syncDatasourceWithListeners(final int dataSourceId) {
        memoryCache.clear();
        Background.run(new Callable<DataSourceSelectResult>() {
            @Override
            public DataSourceSelectResult call() throws Exception {
                SelectDataQuery query = new SelectDataQuery();
                query.setDataSourceId(dataSourceId);
                query.setPageSize(Integer.MAX_VALUE);
                return selectSync(query, DataSourceType.GLOBAL);
            }
        }, new AsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(DataSourceSelectResult result) {
                invalidated(dataSourceId, DataSourceInvalidateListener.Reason.RECORDS_UPDATED, new ArrayList<String>(), new HashMap<String, String>());
            }

            @Override
            public void onError(Exception exception) {
                Timber.e(exception, "The data source's rows were not read again");
            }
        });
    }

    /**
     * Sends the pack's selects of server data sources in one request; each answer is under its
     * query's position. Blocks on the network, and throws when the request fails.
     */
    public DataSourcePackedRequestResult packedRequest(PackedDataQuery query) throws SnappiiClientException {
        JsonArray queries = new JsonArray();
        for (SelectDataQuery select : query.getQueries()) {
            queries.add(gson.toJsonTree(selectFields(select)));
        }
        RequestParams params = params("packedSelect", 0).put("queries", queries.toString());
        JsonArray answers = JsonParser.parseString(requestor().execute(params)).getAsJsonObject().getAsJsonArray("results");
        DataSourcePackedRequestResult result = new DataSourcePackedRequestResult();
        for (int i = 0; i < query.getQueries().size(); i++) {
            SelectDataQuery select = query.getQueries().get(i);
            DataSource dataSource = dataSource(select.getDataSourceId());
            DataSourceSelectResult answer = new DataSourceSelectResult();
            if (dataSource == null) {
                answer.setError(DataSourceUtils.ERROR_DATASOURCE, "No data source " + select.getDataSourceId());
            } else {
                answer = toResult(select, dataSource, answers.get(i).getAsJsonObject());
            }
            result.getResultsMap().put(i, answer);
        }
        result.setSuccess(true);
        return result;
    }

    /**
     * The items, total and aggregates of an answer, typed by the data source's fields.
     */
    private DataSourceSelectResult toResult(SelectDataQuery query, DataSource dataSource, JsonObject answer) {
        DataSourceSelectResult result = new DataSourceSelectResult();
        try {
            result.setTotal(answer.get("total").getAsInt());
            for (JsonElement row : answer.getAsJsonArray("items")) {
                DatasourceItem item = new DatasourceItem();
                item.setDataSourceId(dataSource.getId());
                for (Map.Entry<String, JsonElement> field : row.getAsJsonObject().entrySet()) {
                    DataSourceUtils.fillDataSourceItem(dataSource, item, field.getKey(), text(field.getValue()));
                }
                result.getItems().add(item);
            }
            if (query.getAggregates() != null && answer.has("aggregates")) {
                DatasourceItem aggregates = new DatasourceItem();
                aggregates.setDataSourceId(dataSource.getId());
                for (Map.Entry<String, JsonElement> value : answer.getAsJsonObject("aggregates").entrySet()) {
                    DataSourceUtils.fillAggregateDataSourceItem(dataSource, aggregates, query.getAggregates(),
                            value.getKey(), text(value.getValue()));
                }
                result.setAggregates(aggregates);
            }
            result.setSuccess(true);
        } catch (RuntimeException e) {
            Timber.e(e);
            result = new DataSourceSelectResult();
            result.setError(DataSourceUtils.ERROR_RESPONSE_PARSING_ERROR, e.getMessage());
        }
        return result;
    }

    /**
     * Adds a row of these values.
     */
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) {
        AddDataQuery query = new AddDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setValues(values);
        return add(query);
    }

    /**
     * Adds a row; the server, or the device, gives it its system fields.
     */
    public DataSourceAddResult add(AddDataQuery query) {
        DataSourceAddResult result = new DataSourceAddResult();
        DataSource dataSource = dataSource(query.getDataSourceId());
        if (dataSource == null) {
            result.setError(DataSourceUtils.ERROR_DATASOURCE, "No data source " + query.getDataSourceId());
            return result;
        }
        try {
            if (dataSource.isRemote()) {
                RequestParams params = params("addData", dataSource.getId()).put("values", gson.toJson(query.getValues()));
                if (!keptPending(params)) {
                    result.setPrimaryKey(JsonParser.parseString(requestor().execute(params)).getAsJsonObject().get("result").getAsString());
                }
            } else {
                Map<String, String> row = new HashMap<>(query.getValues());
                row.put(DataField.PRIMARY_KEY, Utils.guid());
                row.put(DataField.USER_ID, String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()));
                row.put(DataField.IS_DELETED, "false");
                row.put(DataField.LAST_UPDATE, now());
                localStore().add(appId(), dataSource.getId(), row);
                result.setPrimaryKey(row.get(DataField.PRIMARY_KEY));
            }
            memoryCache.clear();
            result.setSuccess(true);
            invalidated(dataSource.getId(), DataSourceInvalidateListener.Reason.RECORD_ADDED,
                    result.getPrimaryKey() != null ? Collections.singletonList(result.getPrimaryKey()) : Collections.<String>emptyList(),
                    query.getValues());
        } catch (SnappiiClientException | SQLException | RuntimeException e) {
            Timber.e(e);
            result.setError(DataSourceUtils.ERROR_RESPONSE_ERROR, e.getMessage());
        }
        return result;
    }

    /**
     * Changes the values of the row with this primary key; fails when there is no such row.
     */
    public DataSourceAddResult update(int dataSourceId, String primaryKey, Map<String, String> values) {
        DataSourceAddResult result = new DataSourceAddResult();
        DataField keyField = new DataField();
        keyField.setId(DataField.PRIMARY_KEY);
        List<WhereItem> where = Collections.singletonList(
                new WhereItem(keyField, AdvancedSearchCondition.EQUALS, primaryKey, "AND"));
        int count = change(result, dataSourceId, where, values);
        if (result.getErrorMessage() == null) {
            if (count > 0) {
                result.setPrimaryKey(primaryKey);
                result.setSuccess(true);
                invalidated(dataSourceId, DataSourceInvalidateListener.Reason.RECORDS_UPDATED, Collections.singletonList(primaryKey), values);
            } else {
                result.setError(DataSourceUtils.ERROR_RESPONSE_ERROR, "No row " + primaryKey);
            }
        }
        return result;
    }

    /**
     * Flags the rows that the query matches as deleted; the handler, if any, is told the result.
     */
    public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
        DataSourceRemoveResult result = new DataSourceRemoveResult();
        Map<String, String> deleted = new HashMap<>();
        deleted.put(DataField.IS_DELETED, "true");
        SelectDataQuery select = query.getQuery();
        int count = change(result, select.getDataSourceId(), select.getWhereItems(), deleted);
        if (result.getErrorMessage() == null) {
            result.setCount(count);
            result.setSuccess(true);
            invalidated(select.getDataSourceId(), DataSourceInvalidateListener.Reason.RECORDS_REMOVED,
                    primaryKeysIn(select.getWhereItems()), null);
        }
        if (handler != null && result.isSuccess()) {
            handler.onSuccess(result);
        } else if (handler != null) {
            handler.onError(new RuntimeException(result.getErrorMessage()));
        }
        return result;
    }

    /**
     * Removes the data source's rows whose field holds the value.
     */
    public DataSourceRemoveResult removeAll(int dataSourceId, String fieldId, String value) {
        return remove(RemoveDataQuery.createForValues(dataSourceId, fieldId, Collections.singletonList(value)), null);
    }

    /**
     * While the device is offline, a write to the server waits on the device as a pending query,
     * which DatasourceSynchronizer sends later; true when it was kept so.
     */
    private boolean keptPending(RequestParams params) throws SQLException {
        if (Utils.isConnected()) {
            return false;
        }
        PendingQueries pending = new PendingQueries(SnappiiApplication.getContext());
        try {
            pending.keep(appId(), params);
        } finally {
            pending.close();
        }
        return true;
    }

    /**
     * Forgets the answers kept from the server.
     */
    public void clearCache() {
        memoryCache.clear();
    }

    public void clearMemoryCache() {
        memoryCache.clear();
    }

    /**
     * Sets the values on the rows that the where items match; the number of rows changed, or an
     * error set on the result.
     */
    private int change(DataSourceOperationResult result, int dataSourceId, List<WhereItem> where, Map<String, String> values) {
        DataSource dataSource = dataSource(dataSourceId);
        if (dataSource == null) {
            result.setError(DataSourceUtils.ERROR_DATASOURCE, "No data source " + dataSourceId);
            return 0;
        }
        try {
            int count;
            if (dataSource.isRemote()) {
                RequestParams params = params("updateData", dataSourceId)
                        .put("where", whereJson(where).toString())
                        .put("values", gson.toJson(values));
                count = keptPending(params) ? 1 : JsonParser.parseString(requestor().execute(params)).getAsJsonObject().get("result").getAsInt();
            } else {
                List<Map<String, String>> changed = new ArrayList<>();
                for (Map<String, String> row : localStore().rows(appId(), dataSourceId)) {
                    if (RowQuery.matches(where, row)) {
                        row.putAll(values);
                        row.put(DataField.LAST_UPDATE, now());
                        changed.add(row);
                    }
                }
                localStore().update(appId(), dataSourceId, changed);
                count = changed.size();
            }
            memoryCache.clear();
            return count;
        } catch (SnappiiClientException | SQLException | RuntimeException e) {
            Timber.e(e);
            result.setError(DataSourceUtils.ERROR_RESPONSE_ERROR, e.getMessage());
            return 0;
        }
    }

    /**
     * A select's fields as the server reads them.
     */
    private Map<String, String> selectFields(SelectDataQuery query) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("dataSourceId", String.valueOf(query.getDataSourceId()));
        fields.put("where", whereJson(query.getWhereItems()).toString());
        fields.put("sort", gson.toJson(query.getSortOptions()));
        fields.put("start", String.valueOf(firstRow(query)));
        fields.put("pageSize", String.valueOf(query.getPageSize()));
        if (query.getAggregates() != null) {
            fields.put("aggregates", gson.toJson(query.getAggregates().getAggregateFunctions()));
        }
        if (query.getParentDataSourceItem() != null) {
            fields.put("parentKey", query.getParentDataSourceItem().getPrimaryKey());
        }
        // the search's further parameters go along, not in the place of the select's own
        if (query.getRequestParams() != null) {
            for (Map.Entry<String, String> param : query.getRequestParams().entrySet()) {
                if (!fields.containsKey(param.getKey())) {
                    fields.put(param.getKey(), param.getValue());
                }
            }
        }
        return fields;
    }

    private JsonObject selectOnServer(SelectDataQuery query) throws SnappiiClientException {
        RequestParams params = params("selectData", query.getDataSourceId());
        for (Map.Entry<String, String> field : selectFields(query).entrySet()) {
            params.put(field.getKey(), field.getValue());
        }
        String key = params.toString();
        try {
            JsonObject answer = JsonParser.parseString(requestor().execute(params)).getAsJsonObject();
            memoryCache.put(key, answer);
            DataSource dataSource = dataSource(query.getDataSourceId());
            if (dataSource != null && dataSource.isRemote()) {
                keepOnDevice(query.getDataSourceId(), answer);
            }
            return answer;
        } catch (NetworkException e) {
            JsonObject kept = memoryCache.get(key);
            if (kept != null && e.getCode() == 0 && query.isAllowSelectFromCache()) {
                return kept;
            }
            throw e;
        }
    }

    /**
     * The position of the query's first row: its page times the page's size.
     */
    private static long firstRow(SelectDataQuery query) {
        return (long) query.getStart() * query.getPageSize();
    }

    /**
     * Keeps the rows of a server data source's answer on the device, each in place of its copy kept
     * before, for the queries that run there while the user works offline.
     */
    private void keepOnDevice(int dataSourceId, JsonObject answer) {
        try {
            Map<String, Map<String, String>> kept = new HashMap<>();
            for (Map<String, String> row : localStore().rows(appId(), dataSourceId)) {
                kept.put(row.get(DataField.PRIMARY_KEY), row);
            }
            List<Map<String, String>> changed = new ArrayList<>();
            for (JsonElement item : answer.getAsJsonArray("items")) {
                Map<String, String> row = new HashMap<>();
                for (Map.Entry<String, JsonElement> field : item.getAsJsonObject().entrySet()) {
                    row.put(field.getKey(), text(field.getValue()));
                }
                if (kept.containsKey(row.get(DataField.PRIMARY_KEY))) {
                    changed.add(row);
                } else {
                    localStore().add(appId(), dataSourceId, row);
                }
            }
            localStore().update(appId(), dataSourceId, changed);
        } catch (SQLException | RuntimeException e) {
            Timber.e(e, "The server's rows are not kept on the device");
        }
    }

    /**
     * Tells the listener about the changes of the data source's rows, from the thread that made
     * them, until it is unregistered.
     */
    public void registerInvalidateListener(DataSourceInvalidateListener listener, int dataSourceId) {
        List<DataSourceInvalidateListener> listeners = invalidateListeners.get(dataSourceId);
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
            invalidateListeners.put(dataSourceId, listeners);
        }
        listeners.add(listener);
    }

    public void unregisterInvalidateListener(DataSourceInvalidateListener listener, int dataSourceId) {
        List<DataSourceInvalidateListener> listeners = invalidateListeners.get(dataSourceId);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    private void invalidated(int dataSourceId, DataSourceInvalidateListener.Reason reason, List<String> primaryKeys,
                             Map<String, String> values) {
        List<DataSourceInvalidateListener> listeners = invalidateListeners.get(dataSourceId);
        if (listeners != null) {
            for (DataSourceInvalidateListener listener : listeners) {
                listener.onDataSourceInvalidated(dataSourceId, reason, primaryKeys, values);
            }
        }
    }

    /**
     * The primary keys that the where items name (those that ask for a key to equal a value).
     */
    private static List<String> primaryKeysIn(List<WhereItem> where) {
        List<String> keys = new ArrayList<>();
        for (WhereItem item : where) {
            if (item.getField() != null && DataField.PRIMARY_KEY.equals(item.getField().getId())
                    && item.getCondition() == AdvancedSearchCondition.EQUALS) {
                keys.add(item.getQueryVars().get("from"));
            }
        }
        return keys;
    }

    private JsonObject selectOnDevice(SelectDataQuery query) throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        String parentKey = query.getParentDataSourceItem() != null ? query.getParentDataSourceItem().getPrimaryKey() : null;
        for (Map<String, String> row : localStore().rows(appId(), query.getDataSourceId())) {
            if (RowQuery.matches(query.getWhereItems(), row) && (parentKey == null || parentKey.equals(row.get(PARENT_KEY)))) {
                rows.add(row);
            }
        }
        RowQuery.sort(rows, query.getSortOptions());
        JsonObject answer = new JsonObject();
        answer.addProperty("total", rows.size());
        if (query.getAggregates() != null) {
            answer.add("aggregates", gson.toJsonTree(RowQuery.aggregate(query.getAggregates(), rows)));
        }
        JsonArray items = new JsonArray();
        Iterator<Map<String, String>> page = rows.listIterator((int) Math.min(firstRow(query), rows.size()));
        for (int i = 0; i < query.getPageSize() && page.hasNext(); i++) {
            items.add(gson.toJsonTree(page.next()));
        }
        answer.add("items", items);
        return answer;
    }

    /**
     * The where items as the server reads them: [{"field", "condition", "from", "to", "operator"}].
     */
    private static JsonArray whereJson(List<WhereItem> where) {
        JsonArray items = new JsonArray();
        for (WhereItem whereItem : where) {
            JsonObject item = new JsonObject();
            if (whereItem.getField() != null) {
                item.addProperty("field", whereItem.getField().getId());
            }
            item.addProperty("condition", whereItem.getCondition().name());
            item.addProperty("from", whereItem.getQueryVars().get("from"));
            item.addProperty("to", whereItem.getQueryVars().get("to"));
            item.addProperty("operator", whereItem.getOperator());
            items.add(item);
        }
        return items;
    }

    private RequestParams params(String command, int dataSourceId) {
        return new RequestParams()
                .put("command", command)
                .put("appId", appId())
                .put("dataSourceId", dataSourceId)
                .put("userId", SnappiiApplication.getInstance().getUserInfo().getID())
                .put("deviceId", Utils.getDeviceId());
    }

    /**
     * The config's data source, or the device's list of shared reports (SHARED_REPORTS), which no
     * config names.
     */
    private static DataSource dataSource(int dataSourceId) {
        Config config = SnappiiApplication.getConfig();
        if (dataSourceId == SHARED_REPORTS) {
            return new Gson().fromJson("{id: " + SHARED_REPORTS + ", name: 'Shared reports', remote: false}", DataSource.class);
        }
        return config != null ? config.getDataSourceById(dataSourceId) : null;
    }

    private static long appId() {
        return SnappiiApplication.getConfig().getAppId();
    }

    private static NewSnappiiRequestor requestor() {
        return NewSnappiiRequestor.getSharedInstance();
    }

    /**
     * The device's store of the running application.
     */
    private synchronized LocalDataStore localStore() {
        if (localStore == null || localStoreContext != SnappiiApplication.getContext()) {
            localStoreContext = SnappiiApplication.getContext();
            localStore = new LocalDataStore(localStoreContext);
        }
        return localStore;
    }

    private static String text(JsonElement value) {
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
