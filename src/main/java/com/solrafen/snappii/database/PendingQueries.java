/*
 * Keeps the server writes that an app made offline in a SQLite table, one row per request, with
 * the request's parameters turned into text and kept as a JSON object. keep adds a row, of lists
 * an app's rows in the order they were added, params rebuilds a row's request for sending, and
 * remove deletes the row once it has gone. The methods that reach the table are synchronized on
 * the helper, so calls through one instance run one at a time.
 */
package com.solrafen.snappii.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.solrafen.snappii.network.RequestParams;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The writes that wait on the device for the server, by app, in the order they were made. Each
 * one opens the database, and close closes it.
 */
class PendingQueries extends OrmLiteSqliteOpenHelper {
    /**
     * Gson reads the kept JSON back into a LinkedHashMap, so the parameters come back in the order
     * keep wrote them.
     */
    private static final Type PARAMS = new TypeToken<LinkedHashMap<String, String>>() {
    }.getType();

    private final Gson gson = new Gson();

    PendingQueries(Context context) {
        super(context.getApplicationContext(), "pending_queries.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, PendingQuery.class);
        } catch (SQLException e) {
            // onCreate can't throw SQLException, so a failure to create the table is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    synchronized void keep(long appId, RequestParams params) throws SQLException {
        Map<String, String> texts = new LinkedHashMap<>();
        for (Map.Entry<String, Object> param : params.getParams().entrySet()) {
            // Each value is kept as its String.valueOf text, so a number 5 is kept as "5" and a
            // null as "null"; params gives back only strings.
            texts.put(param.getKey(), String.valueOf(param.getValue()));
        }
        PendingQuery query = new PendingQuery();
        query.appId = appId;
        query.params = gson.toJson(texts);
        dao().create(query);
    }

    synchronized List<PendingQuery> of(long appId) throws SQLException {
        // The generated id rises with each create, so ascending id is the order in which keep
        // added the rows.
        return dao().queryBuilder().orderBy("id", true).where().eq(PendingQuery.APP_ID, appId).query();
    }

    synchronized long count(long appId) throws SQLException {
        // The count is taken in the database without loading the rows.
        return dao().queryBuilder().where().eq(PendingQuery.APP_ID, appId).countOf();
    }

    /**
     * The query's request, as it was made.
     */
    RequestParams params(PendingQuery query) {
        RequestParams params = new RequestParams();
        // Each kept text goes back under its own key in the kept order, so a request kept with 5
        // sends "5".
        Map<String, String> texts = gson.fromJson(query.params, PARAMS);
        for (Map.Entry<String, String> param : texts.entrySet()) {
            params.put(param.getKey(), param.getValue());
        }
        return params;
    }

    synchronized void remove(PendingQuery query) throws SQLException {
        // ORMLite deletes by the object's id, so the query must be one that came from the table.
        dao().delete(query);
    }

    private Dao<PendingQuery, Long> dao() throws SQLException {
        return getDao(PendingQuery.class);
    }
}
