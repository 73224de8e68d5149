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
 * The form submits that wait on the device, in the order they were kept. Each getHelper opens the
 * database, and close closes it.
 */
public class FormSubmitTaskHelper extends OrmLiteSqliteOpenHelper {
    private FormSubmitTaskHelper(Context context) {
        super(context.getApplicationContext(), "form_submit_tasks.db", null, 1);
    }

    public static FormSubmitTaskHelper getHelper(Context context) {
        return new FormSubmitTaskHelper(context);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, FormSubmitTaskRecord.class);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Keeps a new submit; it gets its id.
     */
    public synchronized void create(FormSubmitTaskRecord record) throws SQLException {
        record.prepareToStore();
        dao().create(record);
    }

    /**
     * Keeps the submit's values, actions and state as they are now.
     */
    public synchronized void update(FormSubmitTaskRecord record) throws SQLException {
        record.prepareToStore();
        dao().update(record);
    }

    public synchronized void deleteById(long id) throws SQLException {
        dao().deleteById(id);
    }

    /**
     * The submits not finished, oldest first.
     */
    public synchronized List<FormSubmitTaskRecord> getUnfinished() throws SQLException {
        return dao().queryBuilder().orderBy("id", true).where().eq(FormSubmitTaskRecord.FINISHED, false).query();
    }

    private Dao<FormSubmitTaskRecord, Long> dao() throws SQLException {
        return getDao(FormSubmitTaskRecord.class);
    }
}
