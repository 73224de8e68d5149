package com.solrafen.snappii.preferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * A list of values stored as one JSON array under a fixed key in the owner's SharedPreferences.
 * Items are told apart by their JSON, so an item read back equals the one that was stored.
 */
class ListProperty<T> {
    private final VersionedPrefs prefs;
    private final Gson gson;
    private final String key;
    private final Class<T> itemClass;
    private final Type listType;

    public ListProperty(VersionedPrefs prefs, Gson gson, String key, Class<T> itemClass, Type listType) {
        this.prefs = prefs;
        this.gson = gson;
        this.key = key;
        this.itemClass = itemClass;
        this.listType = listType;
    }

    /**
     * A new list on each call; empty when nothing or malformed JSON is stored.
     */
    public List<T> all() {
        List<T> items = null;
        String json = prefs.getSharedPreferences().getString(key, null);
        if (StringUtils.isNotBlank(json)) {
            try {
                items = gson.fromJson(json, listType);
            } catch (JsonSyntaxException e) {
                Timber.e(e);
            }
        }
        return items != null ? items : new ArrayList<T>();
    }

    public void save(List<T> items) {
        prefs.getSharedPreferences().edit().putString(key, gson.toJson(items, listType)).apply();
    }

    public void add(T item) {
        List<T> items = all();
        items.add(item);
        save(items);
    }

    public void delete(T item) {
        String itemJson = gson.toJson(item, itemClass);
        List<T> items = all();
        for (Iterator<T> iterator = items.iterator(); iterator.hasNext(); ) {
            if (itemJson.equals(gson.toJson(iterator.next(), itemClass))) {
                iterator.remove();
            }
        }
        save(items);
    }
}
