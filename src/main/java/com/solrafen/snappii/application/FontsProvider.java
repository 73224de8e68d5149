package com.solrafen.snappii.application;

import android.graphics.Typeface;

import java.util.Collection;

/**
 * The fonts that the app's config names.
 */
public interface FontsProvider {
    /**
     * Makes the fonts of these names available, fetching those the device lacks.
     */
    void load(Collection<String> fontTypefaces);

    /**
     * The first of the named typefaces that is available, else the default typeface.
     */
    Typeface getTypeFaceOneOf(String... typefaceNames);

    void clearMemoryCache();
}
