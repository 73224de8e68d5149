package com.solrafen.snappii.application;

import java.io.File;

/**
 * Font files on the device, by typeface name.
 */
public interface FontsDiskCache {
    /**
     * The font's file, or null when it isn't on the device.
     */
    File get(String typefaceName);

    boolean contains(String typefaceName);

    /**
     * Where a font of this name is to be written.
     */
    File createFileForFont(String fontName);
}
