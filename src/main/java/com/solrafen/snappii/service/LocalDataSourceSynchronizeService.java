/*
 * Copies rows into each local data source not yet marked as synchronized, then saves the updated
 * list of synchronized ids in `AppPrefs`. For each pending source it reads every row of the
 * `GLOBAL` type in one select. It drops deleted rows, strips system fields from the rest and adds
 * each row through `DataSourceManager`. As an `IntentService`, it handles start requests one at a
 * time on its worker thread.
 */
package com.solrafen.snappii.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceType;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.preferences.AppPrefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Service for synchronize data for local datasources
 */
public class LocalDataSourceSynchronizeService extends IntentService {
    private static final String TAG = LocalDataSourceSynchronizeService.class.getSimpleName();

    public LocalDataSourceSynchronizeService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent carries no options, so every start triggers a full pass.
        copyDataFromRemoteToLocal();
    }

    private void copyDataFromRemoteToLocal() {
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        // Without the app module nothing is read or saved.
        if (appModule == null) {
            Timber.i("SnappiiAppModule is null");
            return;
        }

        AppPrefs appPrefs = appModule.getAppPrefsProvider().getAppPrefs();
        // Changed in place as sources finish and saved after the loop.
        List<Long> synchronizedDs = appPrefs.getSynchronizedLocalDataSources();

        Iterable<DataSource> dsToSync = DataSourceUtils.getLocalDataSourcesNeededToSync(synchronizedDs);
        // Only logs; the loop then runs zero times and the unchanged list is still saved.
        if (FluentIterable.from(dsToSync).isEmpty()) {
            Timber.i("No new local data sources to sync");
        }

        for (DataSource dataSource : dsToSync) {
            int dataSourceId = dataSource.getId();

            SelectDataQuery query = new SelectDataQuery();
            // `Integer.MAX_VALUE` as the page size asks for every row in a single page.
            query.setPageSize(Integer.MAX_VALUE);
            query.setDataSourceId(dataSourceId);

            Timber.i("Started synchronization of local DataSource %s (%d)", dataSource.getName(), dataSource.getId());

            try {
                DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query, DataSourceType.GLOBAL);
                if (!result.isSuccess()) {
                    // Thrown so the outer catch skips marking this source, which is then tried
                    // again on the next run.
                    throw new Exception("The rows were not read: " + result);
                }
                if (result.getItems() != null && !result.getItems().isEmpty()) {
                    AddDataQuery addDataQuery = new AddDataQuery();
                    // One query is reused for all rows; only its values change for each row.
                    addDataQuery.setDataSourceId(dataSourceId);

                    for (DatasourceItem item : result.getItems()) {
                        try {
                            // Rows flagged as deleted are not copied.
                            if (!item.isSnappiiIsDeleted()) {
                                // We need to remove all system fields from values
                                final Map<String, String> values = new HashMap<>();
                                // The values go into a new map, so removing system fields leaves
                                // the item's own raw values untouched.
                                values.putAll(item.getRawValues());
                                for (String field : DataField.getSystemFields()) {
                                    if (item.getRawValues().containsKey(field)) {
                                        values.remove(field);
                                    }
                                }

                                addDataQuery.setValues(values);
                                DataSourceManager.getInstance().add(addDataQuery);
                            }
                        } catch (Exception e) {
                            // A failing row is logged and skipped, and the other rows still go
                            // through.
                            Timber.e(e.getMessage());
                        }
                    }
                }

                // Reached even when the result was empty or some rows failed. Only a select that
                // throws or fails leaves the source unmarked, so it is tried again on the next
                // run.
                synchronizedDs.add((long)dataSourceId);
                Timber.i("Local DataSource %s (%d) synchronized", dataSource.getName(), dataSource.getId());
            } catch (Exception ex) {
                // Any failure of the select leaves this source unmarked.
                Timber.e(ex);
            }
        }

        // Save synchronization results
        appPrefs.setSynchronizedLocalDataSources(synchronizedDs);
    }

    public static Intent createIntent(Context context) {
        // The application context is used so the intent does not hold a reference to the caller.
        return new Intent(context.getApplicationContext(), LocalDataSourceSynchronizeService.class);
    }
}
