package com.solrafen.snappii.storage;

import com.solrafen.snappii.utils.Md5;

import java.io.File;

/**
 * One folder of the app's storage, created when a file in it is first asked for.
 */
public class StorageDirectory {
    /**
     * Access of a new file: shared files may be read by other apps (reports, files handed to a
     * viewer), private ones only by this app.
     */
    public static final int SHARED = 1;
    public static final int PRIVATE = 2;

    private final File directory;

    StorageDirectory(File directory) {
        this.directory = directory;
    }

    /**
     * The folder, created if it isn't there yet.
     */
    public File getDirectory() {
        directory.mkdirs();
        return directory;
    }

    /**
     * The path of a private file of this name; the file itself is not created.
     */
    public File newFile(String name) {
        return newFile(name, PRIVATE);
    }

    public File newFile(String name, int access) {
        directory.mkdirs();
        if (access == SHARED) {
            directory.setReadable(true, false);
            directory.setExecutable(true, false);
        }
        return new File(directory, name);
    }

    /**
     * The file kept for a url: the same url always gives the same file.
     */
    public File newCachedFile(String url) {
        return newFile(Md5.md5(url));
    }

    public File newCachedFile(String url, int access) {
        return newFile(Md5.md5(url), access);
    }

    /**
     * The file kept for a url, with this extension (none when it is empty).
     */
    public File newCachedFile(String url, String extension) {
        return newFile(Md5.md5(url) + (extension == null || extension.isEmpty() ? "" : "." + extension));
    }
}
