package com.solrafen.snappii.service.geotracking;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A place that the device was at during a tracking session, kept until the server has it.
 */
@DatabaseTable(tableName = "tracking_points")
class TrackingPoint {
    @DatabaseField(generatedId = true)
    long id;
    @DatabaseField
    long appId;
    @DatabaseField
    String sessionId;
    @DatabaseField
    double latitude;
    @DatabaseField
    double longitude;
    @DatabaseField
    long time;
}
