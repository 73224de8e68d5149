/*
 * Resolves typefaces through a two-level cache. A lookup tries the memory cache, then a font file
 * in the disk cache, and copies disk hits into memory. If nothing resolves, it falls back to the
 * platform default typeface. load narrows the requested names to those in neither cache and passes
 * them, with both caches, to the subclass's loadFonts.
 */
package com.solrafen.snappii.application;

import android.graphics.Typeface;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.File;
import java.util.Collection;

import timber.log.Timber;

public abstract class AbstractFontProvider implements FontsProvider {
    private FontsMemoryCache memoryCache;
    private FontsDiskCache diskCache;

    public AbstractFontProvider(FontsMemoryCache memoryCache, FontsDiskCache diskCache) {
        this.memoryCache = memoryCache;
        this.diskCache = diskCache;
    }

    @Override
    public void load(Collection<String> fontTypefaces) {
        // Guava's filter returns a live view, so the predicate runs again each time loadFonts
        // iterates the collection.
        Collection<String> notLoadedFonts = Collections2.filter(fontTypefaces, new Predicate<String>() {
            @Override
            public boolean apply(String typefaceName) {
                // Skips nulls, names already in either cache and the "Default" placeholder; e.g.
                // ["Arial", null, "Default"] with empty caches leaves only "Arial".
                return typefaceName != null
                        && !memoryCache.contains(typefaceName) && !diskCache.contains(typefaceName)
                        && !"Default".equals(typefaceName);
            }
        });
        loadFonts(notLoadedFonts, memoryCache, diskCache);
    }

    private Typeface getTypefaceByName(String typefaceName) {
        Typeface typeface;
        // "Default" is looked up as "Verdana", so it resolves only if a Verdana font has been
        // cached.
        if ("Default".equals(typefaceName)) {
            typefaceName = "Verdana";
        }
        typeface = memoryCache.get(typefaceName);
        if (typeface == null) {
            typeface = loadFromDiskCache(typefaceName);
        }
        return typeface;
    }

    protected Typeface loadFromDiskCache(String typefaceName) {
        Typeface typeface = null;
        File fontFile = diskCache.get(typefaceName);
        if (fontFile != null && fontFile.exists()) {
            try {
                typeface = Typeface.createFromFile(fontFile);
                memoryCache.put(typefaceName, typeface);
            } catch (Exception ex) {
                Timber.e("Couldn't load typeface from disk cache: " + ex.getMessage());
            }
        }
        return typeface;
    }

    @Override
    public Typeface getTypeFaceOneOf(String... typefaceNames) {
        Typeface typeface = null;
        for (String currentFontName : typefaceNames) {
            if (currentFontName != null) {
                typeface = getTypefaceByName(currentFontName);
                if (typeface != null) {
                    break;
                }
            }
        }
        return typefaceOrDefault(typeface);
    }

    protected abstract void loadFonts(Collection<String> fontTypefaces,
                                      FontsMemoryCache memoryCache,
                                      FontsDiskCache diskCache);

    @Override
    public void clearMemoryCache() {
        memoryCache.clear();
    }

    private Typeface typefaceOrDefault(Typeface typeface) {
        return typeface != null ? typeface : Typeface.DEFAULT;
    }

}
