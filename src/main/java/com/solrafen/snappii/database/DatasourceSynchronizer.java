package com.solrafen.snappii.database;

import android.content.Context;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.exceptions.SnappiiClientException;

import java.sql.SQLException;

import timber.log.Timber;

/**
 * Sends the app's writes to server data sources that waited on the device while it was offline
 * (its pending queries), in the order they were made.
 */
public class DatasourceSynchronizer {
    private final Context context;
    private final Config config;

    public DatasourceSynchronizer(Context context, Config config) {
        this.context = context;
        this.config = config;
    }

    /**
     * How many of the app's writes wait; 0 when the device's store can't be read.
     */
    public long getCount() {
        PendingQueries queries = new PendingQueries(context);
        try {
            return queries.count(config.getAppId());
        } catch (SQLException e) {
            Timber.e(e);
            return 0;
        } finally {
            queries.close();
        }
    }

    /**
     * Sends the waiting writes, each leaving the device once the server took it or refused it. The
     * first that doesn't reach the server stops the sync, and it and those after it wait for the
     * next one. True when all were sent and taken.
     */
    public boolean startSync() {
        PendingQueries queries = new PendingQueries(context);
        boolean taken = true;
        try {
            for (PendingQuery query : queries.of(config.getAppId())) {
                try {
                    NewSnappiiRequestor.getSharedInstance().execute(queries.params(query));
                } catch (SnappiiApiException e) {
                    Timber.e(e, "Pending query refused");
                    taken = false;
                }
                queries.remove(query);
            }
            return taken;
        } catch (SnappiiClientException | SQLException e) {
            Timber.e(e, "Pending queries not sent");
            return false;
        } finally {
            queries.close();
            DataSourceManager.getInstance().clearCache();
        }
    }
}
