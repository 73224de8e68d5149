package com.solrafen.snappii.storage;

/**
 * The app's files in its internal storage, under the root that the last init was given.
 */
public class InternalStorageProvider {
    private static final InternalStorageProvider INSTANCE = new InternalStorageProvider();

    private volatile StorageConfiguration configuration;

    public static InternalStorageProvider getInstance() {
        return INSTANCE;
    }

    public void init(StorageConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Throws until init has run.
     */
    public AppStorage getAppStorage() {
        if (configuration == null) {
            throw new IllegalStateException("InternalStorageProvider is not initialized");
        }
        return new AppStorage(configuration.getInternalRoot());
    }
}
