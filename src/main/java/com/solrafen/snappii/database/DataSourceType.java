package com.solrafen.snappii.database;

/**
 * Where a query runs: on the app's server, or on the device.
 */
public enum DataSourceType {
    GLOBAL, LOCAL
}
