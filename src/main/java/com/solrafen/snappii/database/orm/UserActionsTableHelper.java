/*
 * Queues user actions as text rows in their own SQLite file until they reach the server. addAll
 * appends one row per string, selectAll returns the rows oldest first by generated id, and clear
 * empties the table. The methods are synchronized on the helper instance, but getHelper returns a
 * new instance on each call, so two helpers don't wait on each other.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * The user actions that wait on the device, in the order they were kept. Each getHelper opens the
 * database, and close closes it.
 */
public class UserActionsTableHelper extends OrmLiteSqliteOpenHelper {
    private UserActionsTableHelper(Context context) {
        super(context.getApplicationContext(), "user_actions.db", null, 1);
    }

    public static UserActionsTableHelper getHelper(Context context) {
        return new UserActionsTableHelper(context);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, UserActionsRecord.class);
        } catch (SQLException e) {
            // onCreate can't throw SQLException, so a failure to create the table is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    public synchronized List<UserActionsRecord> selectAll() throws SQLException {
        // The generated id rises with each create, so ascending id is the order in which the
        // actions were added.
        return dao().queryBuilder().orderBy("id", true).query();
    }

    public synchronized void addAll(List<String> userActions) throws SQLException {
        for (String userAction : userActions) {
            UserActionsRecord record = new UserActionsRecord();
            record.userAction = userAction;
            // Each string is its own create, with no transaction, so a failure partway leaves the
            // earlier strings kept.
            dao().create(record);
        }
    }

    public synchronized void clear() throws SQLException {
        // Deletes every row, including any added after selectAll last read them.
        TableUtils.clearTable(getConnectionSource(), UserActionsRecord.class);
    }

    private Dao<UserActionsRecord, Long> dao() throws SQLException {
        return getDao(UserActionsRecord.class);
    }
}
