package com.solrafen.snappii.service.geotracking;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.RequestParams;
import com.solrafen.snappii.network.exceptions.SnappiiClientException;
import com.solrafen.snappii.utils.Utils;

import java.sql.SQLException;
import java.util.List;

import timber.log.Timber;

/**
 * The places of the device's tracking sessions: kept on the device as they come, and sent to the
 * server's table of tracked places when it can be reached.
 */
public class TrackingSynchronizer {
    private static final TrackingSynchronizer INSTANCE = new TrackingSynchronizer();

    public static TrackingSynchronizer get() {
        return INSTANCE;
    }

    /**
     * Keeps a place of the session for the loaded app, to be sent with the next sync.
     */
    public synchronized void keepLocation(Context context, String sessionId, double latitude, double longitude, long time) throws SQLException {
        Points points = new Points(context);
        try {
            TrackingPoint point = new TrackingPoint();
            point.appId = SnappiiApplication.getConfig().getAppId();
            point.sessionId = sessionId;
            point.latitude = latitude;
            point.longitude = longitude;
            point.time = time;
            points.dao().create(point);
        } finally {
            points.close();
        }
    }

    /**
     * Sends the loaded app's kept places in one request; they leave the device once the server
     * has them. True when there was nothing to send or all was sent.
     */
    public synchronized boolean syncLocationToDynamoTable(Context context) {
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return true;
        }
        Points points = new Points(context);
        try {
            List<TrackingPoint> kept = points.dao().queryBuilder().orderBy("id", true)
                    .where().eq("appId", config.getAppId()).query();
            if (kept.isEmpty()) {
                return true;
            }
            JsonArray locations = new JsonArray();
            for (TrackingPoint point : kept) {
                JsonObject location = new JsonObject();
                location.addProperty("sessionId", point.sessionId);
                location.addProperty("latitude", point.latitude);
                location.addProperty("longitude", point.longitude);
                location.addProperty("time", point.time);
                locations.add(location);
            }
            NewSnappiiRequestor.getSharedInstance().execute(new RequestParams()
                    .put("command", "addLocations")
                    .put("appId", config.getAppId())
                    .put("userId", SnappiiApplication.getInstance().getUserInfo().getID())
                    .put("deviceId", Utils.getDeviceId())
                    .put("locations", locations.toString()));
            points.dao().delete(kept);
            return true;
        } catch (SQLException | SnappiiClientException e) {
            Timber.e(e, "Tracked places not sent");
            return false;
        } finally {
            points.close();
        }
    }

    /**
     * The device's database of tracked places; each one opens it, and close closes it.
     */
    private static class Points extends OrmLiteSqliteOpenHelper {
        Points(Context context) {
            super(context.getApplicationContext(), "tracking_points.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
            try {
                TableUtils.createTable(connectionSource, TrackingPoint.class);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        }

        Dao<TrackingPoint, Long> dao() throws SQLException {
            return getDao(TrackingPoint.class);
        }
    }
}
