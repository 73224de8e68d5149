/*
 * Holds typefaces that are already loaded, by name, in a concurrent map, so it can be read and
 * written from several threads without callers locking it.
 */
package com.solrafen.snappii.application;

import android.graphics.Typeface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Typefaces already loaded, by name.
 */
public class FontsMemoryCache {
    private final Map<String, Typeface> typefaces = new ConcurrentHashMap<>();

    public Typeface get(String typefaceName) {
        // Returns null for a name that was never put; ConcurrentHashMap throws on a null name, and
        // put throws on a null typeface.
        return typefaces.get(typefaceName);
    }

    public boolean contains(String typefaceName) {
        return typefaces.containsKey(typefaceName);
    }

    public void put(String typefaceName, Typeface typeface) {
        typefaces.put(typefaceName, typeface);
    }

    public void clear() {
        typefaces.clear();
    }
}
