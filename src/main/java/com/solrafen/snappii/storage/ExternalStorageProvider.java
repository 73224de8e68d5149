package com.solrafen.snappii.storage;

/**
 * The app's files in its external storage, under the root that the last init was given.
 */
public class ExternalStorageProvider {
    private static final ExternalStorageProvider INSTANCE = new ExternalStorageProvider();

    private volatile StorageConfiguration configuration;

    public static ExternalStorageProvider getInstance() {
        return INSTANCE;
    }

    public void init(StorageConfiguration configuration) {
        this.configuration = configuration;
    }
}
