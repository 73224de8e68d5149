package com.solrafen.snappii.utils;

import java.io.File;
import java.io.IOException;

public final class DirUtils {
    private DirUtils() {
    }

    /**
     * Creates the directory and its missing parents; throws when it can't.
     */
    public static void createDirectory(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create directory " + directory.getAbsolutePath());
        }
    }
}
