package com.solrafen.snappii.storage;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files: a folder in the app's internal storage, holding one folder per kind
 * of file.
 */
public class StorageConfiguration {
    private final File internalRoot;

    private StorageConfiguration(File internalRoot) {
        this.internalRoot = internalRoot;
    }

    public File getInternalRoot() {
        return internalRoot;
    }

    public static class Builder {
        private final Context context;
        private String folder = "";

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * A folder of its own, inside the root, for one loaded app.
         */
        public Builder setFolder(String folder) {
            this.folder = folder;
            return this;
        }

        public StorageConfiguration build() {
            return new StorageConfiguration(new File(context.getFilesDir(), folder));
        }
    }
}
