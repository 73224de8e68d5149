package com.solrafen.snappii.storage;

import java.io.File;

/**
 * The folders of one storage root, by the kind of file they hold.
 */
public class AppStorage {
    private final File root;

    AppStorage(File root) {
        this.root = root;
    }

    public StorageDirectory root() {
        return new StorageDirectory(root);
    }

    public StorageDirectory downloads() {
        return new StorageDirectory(new File(root, "downloads"));
    }

    /**
     * Sound recordings.
     */
    public StorageDirectory media() {
        return new StorageDirectory(new File(root, "media"));
    }

    /**
     * Pictures made on the device, such as drawings.
     */
    public StorageDirectory pictures() {
        return new StorageDirectory(new File(root, "pictures"));
    }

    /**
     * Images of scanned codes.
     */
    public StorageDirectory codes() {
        return new StorageDirectory(new File(root, "codes"));
    }

    /**
     * Reports downloaded to share or view.
     */
    public StorageDirectory reports() {
        return new StorageDirectory(new File(root, "reports"));
    }

    /**
     * Small images made on the device, such as a map's snapshot.
     */
    public StorageDirectory thumbnails() {
        return new StorageDirectory(new File(root, "thumbnails"));
    }
}
