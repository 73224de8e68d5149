/*
 * Upgrades stored app preferences one version step at a time, running a step only for versions
 * that have one. `onUpgrade` walks every version from the stored one up to the new one and hands
 * `AppPrefs` and the `Context` to each matching `VersionUpgrade`. The one step here, from version
 * 3, queries each candidate local data source for a single row through `DataSourceManager`. It
 * adds the ids of sources that already hold data to the synchronized list and saves that list back
 * into `AppPrefs`.
 */
package com.solrafen.snappii.preferences.migration;

import android.content.Context;
import android.support.annotation.Keep;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.preferences.AppPrefs;

import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Kept so that `PreferencesMigrationManager`, which loads this class by name through reflection,
 * can still find it after code shrinking.
 */
@Keep
public class AppPrefsMigration implements PreferencesMigration<AppPrefs> {
    @Override
    public void onUpgrade(AppPrefs appPrefs, Context context, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            VersionUpgrade upgrade = null;
            // `i` is the version being upgraded from, so old 2 and new 5 tries 2, 3 and 4, and
            // only 3 runs a step. When `oldVersion` is greater than `newVersion`, the loop does
            // not run.
            for (int i = oldVersion; i < newVersion; i++) {
                switch (i) {
                    case 3:
                        upgrade = new UpgradeFrom3();
                        break;
                }

                if (upgrade != null) {
                    Timber.i("Upgrading from version " + i);
                    upgrade.onUpgrade(appPrefs, context);
                    // Reset so that a later version with no case does not run the previous step
                    // again.
                    upgrade = null;
                }
            }
        }
    }

    private static final class UpgradeFrom3 implements VersionUpgrade {
        @Override
        public void onUpgrade(AppPrefs appPrefs, Context context) {
            SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
            // A missing app module gives a null config, and the migration then changes nothing.
            migrateSynchronizedLocalDatasourcesFlags(appPrefs, appModule != null ? appModule.getConfig() : null);
        }

        /**
         * Set 'synchronized' flag for datasource if datasource is already contains some data
         * @param appPrefs application preferences
         * @param config projectConfiguration
         */
        private void migrateSynchronizedLocalDatasourcesFlags(AppPrefs appPrefs, Config config) {
            if (config != null) {
                // The list is changed in place and written back at the end.
                final List<Long> synchronizedDs = appPrefs.getSynchronizedLocalDataSources();

                SelectDataQuery query = new SelectDataQuery();
                // Only whether any row exists matters, so one row per page is enough; the decision
                // rests on `getTotal()`.
                query.setPageSize(1);

                Iterable<DataSource> dsToSync = FluentIterable.from(config.getDataSources())
                        .filter(new Predicate<DataSource>() {
                            @Override
                            public boolean apply(DataSource dataSource) {
                                // Candidates are non-null, not remote, set to copy data locally,
                                // and not yet listed. The id is cast to `long` because the list
                                // holds `Long`, and an `Integer` is never equal to a `Long`, so
                                // `contains` would otherwise never match.
                                return dataSource != null
                                        && !dataSource.isRemote()
                                        && dataSource.getCommonSettings().isCopyDataAtLocal()
                                        && !synchronizedDs.contains((long)dataSource.getId());
                            }
                        });
                for (DataSource dataSource : dsToSync) {
                    query.setDataSourceId(dataSource.getId());
                    try {
                        DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);

                        // A source is marked only when the select succeeds and reports at least
                        // one row. A failed select or an exception leaves it unmarked.
                        if (result.isSuccess() && result.getTotal() > 0) {
                            synchronizedDs.add((long)dataSource.getId());
                        }
                    } catch (Exception e) {
                        Timber.e(String.format(Locale.US, "Error while check local dataSource %s if it is already synchronized", dataSource.getName()));
                    }
                }

                appPrefs.setSynchronizedLocalDataSources(synchronizedDs);
            }
        }
    }

    private interface VersionUpgrade {
        void onUpgrade(AppPrefs appPrefs, Context context);
    }
}
