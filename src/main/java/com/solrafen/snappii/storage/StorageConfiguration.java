package com.solrafen.snappii.storage;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files: a folder in the app's internal storage and one in its external
 * storage, each holding one folder per kind of file.
 */
public class StorageConfiguration {
    private final File internalRoot;
    private final File externalRoot;

    private StorageConfiguration(File internalRoot, File externalRoot) {
        this.internalRoot = internalRoot;
        this.externalRoot = externalRoot;
    }

    public File getInternalRoot() {
        return internalRoot;
    }

    /**
     * Null when the device has no external storage.
     */
    public File getExternalRoot() {
        return externalRoot;
    }

    public static class Builder {
        private final Context context;
        private String folder = "";

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * A folder of its own, inside both roots, for one loaded app.
         */
        public Builder setFolder(String folder) {
            this.folder = folder;
            return this;
        }

        public StorageConfiguration build() {
            File external = context.getExternalFilesDir(null);
            return new StorageConfiguration(new File(context.getFilesDir(), folder),
                    external != null ? new File(external, folder) : null);
        }
    }
}
