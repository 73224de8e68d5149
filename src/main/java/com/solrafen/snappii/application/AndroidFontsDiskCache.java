/*
 * Maps each typeface name to a file of that name inside a "fonts" subdirectory of the given root,
 * creating the directory if it is missing. get and contains report only files that already exist.
 * createFileForFont returns the path whether or not the file exists, so a loader can write to it.
 */
package com.solrafen.snappii.application;

import java.io.File;

import timber.log.Timber;

public class AndroidFontsDiskCache implements FontsDiskCache {
    private File fontsDirectory;

    public AndroidFontsDiskCache(File rootDir) {
        fontsDirectory = new File(rootDir, "fonts");
        if (!fontsDirectory.exists()) {
            fontsDirectory.mkdir();
        }
    }

    @Override
    public File get(String typefaceName) {
        File file = getTypefaceFile(typefaceName);
        return file == null || file.exists() ? file : null;
    }

    @Override
    public boolean contains(String typefaceName) {
        File file = getTypefaceFile(typefaceName);
        return file != null && file.exists();
    }

    @Override
    public File createFileForFont(String fontName) {
        return getTypefaceFile(fontName);
    }

    private File getTypefaceFile(String typefaceName) {
        File file = null;
        try {
            file = new File(fontsDirectory, typefaceName);
        } catch (NullPointerException e) {
            Timber.e(e);
        }
        return file;
    }
}
