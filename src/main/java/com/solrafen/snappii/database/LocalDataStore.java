/*
 * Stores device-side data source rows in one SQLite table through ORMLite, each tagged with an app
 * id and data source id and holding its field values as one JSON string. The add method serializes
 * a map into a new row, rows decodes them back in insertion order, and update rewrites stored rows
 * whose primary key matches a changed map. These three methods are synchronized, so calls on one
 * instance don't interleave.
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

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The device's data sources, in the app's SQLite database; each row keeps its values, system
 * fields included, as JSON.
 */
class LocalDataStore extends OrmLiteSqliteOpenHelper {
    /**
     * Gson needs this type token to decode the JSON back into a map of strings.
     */
    private static final Type VALUES = new TypeToken<Map<String, String>>() {
    }.getType();

    private final Gson gson = new Gson();

    LocalDataStore(Context context) {
        super(context.getApplicationContext(), "local_data.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Runs only when the database file is first created; the SQLException is rethrown
            // unchecked because the override can't declare it.
            TableUtils.createTable(connectionSource, LocalRow.class);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * The data source's rows, in the order they were added.
     */
    synchronized List<Map<String, String>> rows(long appId, int dataSourceId) throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        for (LocalRow row : query(appId, dataSourceId)) {
            // A row's values hold every field as text, so a map of strings can represent them
            // exactly.
            rows.add(gson.<Map<String, String>>fromJson(row.values, VALUES));
        }
        return rows;
    }

    synchronized void add(long appId, int dataSourceId, Map<String, String> values) throws SQLException {
        LocalRow row = new LocalRow();
        row.appId = appId;
        row.dataSourceId = dataSourceId;
        row.values = gson.toJson(values, VALUES);
        dao().create(row);
    }

    /**
     * Writes back the rows of the data source whose primary key is among the given rows.
     */
    synchronized void update(long appId, int dataSourceId, List<Map<String, String>> changed) throws SQLException {
        // Matches rows by scanning all of the data source's rows, with no key lookup in SQL.
        for (LocalRow row : query(appId, dataSourceId)) {
            Map<String, String> values = gson.fromJson(row.values, VALUES);
            for (Map<String, String> update : changed) {
                // Each changed map must carry a primary key. If several share one, each is written
                // in turn and the last one stays.
                if (update.get(DataField.PRIMARY_KEY).equals(values.get(DataField.PRIMARY_KEY))) {
                    row.values = gson.toJson(update, VALUES);
                    dao().update(row);
                }
            }
        }
    }

    private List<LocalRow> query(long appId, int dataSourceId) throws SQLException {
        // Sorting on the generated id gives insertion order.
        return dao().queryBuilder().orderBy("id", true).where()
                .eq(LocalRow.APP_ID, appId).and().eq(LocalRow.DATA_SOURCE_ID, dataSourceId).query();
    }

    private Dao<LocalRow, Long> dao() throws SQLException {
        return getDao(LocalRow.class);
    }
}
