package com.solrafen.snappii.storage;

/**
 * The app's files in its external storage. Nothing in the program keeps files there, so init keeps
 * nothing.
 */
public class ExternalStorageProvider {
    private static final ExternalStorageProvider INSTANCE = new ExternalStorageProvider();

    public static ExternalStorageProvider getInstance() {
        return INSTANCE;
    }

    public void init(StorageConfiguration configuration) {
    }
}
