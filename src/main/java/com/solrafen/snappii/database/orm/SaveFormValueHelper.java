package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The values that controls keep on the device between their uses, by control and form key. Each
 * getHelper opens the database, and close closes it.
 */
public class SaveFormValueHelper extends OrmLiteSqliteOpenHelper {
    private SaveFormValueHelper(Context context) {
        super(context.getApplicationContext(), "saved_form_values.db", null, 1);
    }

    public static SaveFormValueHelper getHelper(Context context) {
        return new SaveFormValueHelper(context);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, SaveFormValueRecord.class);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * The value kept for the control under the form key; null when none is.
     */
    public synchronized SaveFormValueRecord selectOne(String controlId, String key) throws SQLException {
        return dao().queryBuilder().where().eq(SaveFormValueRecord.CONTROL_ID, new SelectArg(controlId))
                .and().eq(SaveFormValueRecord.KEY, new SelectArg(key)).queryForFirst();
    }

    public synchronized void delete(SaveFormValueRecord record) throws SQLException {
        dao().delete(record);
    }

    private Dao<SaveFormValueRecord, Long> dao() throws SQLException {
        return getDao(SaveFormValueRecord.class);
    }
}
