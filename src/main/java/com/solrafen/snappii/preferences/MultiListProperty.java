package com.solrafen.snappii.preferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Many lists in the owner's SharedPreferences, each a JSON array under its own key.
 */
class MultiListProperty<T> {
    private final VersionedPrefs prefs;
    private final Gson gson;
    private final Class<T> itemClass;
    private final Type listType;

    public MultiListProperty(VersionedPrefs prefs, Gson gson, Class<T> itemClass, Type listType) {
        this.prefs = prefs;
        this.gson = gson;
        this.itemClass = itemClass;
        this.listType = listType;
    }

    /**
     * Empty when nothing is stored under the key.
     */
    public List<T> get(String key) {
        return list(key).all();
    }

    public void put(String key, List<T> items) {
        list(key).save(items);
    }

    private ListProperty<T> list(String key) {
        return new ListProperty<>(prefs, gson, key, itemClass, listType);
    }
}
