/*
 * Stores one value of type T as a Gson JSON string under a fixed key, in the SharedPreferences
 * that the given VersionedPrefs returns. The full generic type is taken from the TypeToken, so
 * values like HashMap<String, Integer> parse back with their type arguments. get returns null when
 * the entry is absent, blank or malformed.
 */
package com.solrafen.snappii.preferences;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

class ObjectProperty<T> {
    private final String TAG;
    private final String key;
    private final Type type;
    private VersionedPrefs prefs;
    private Gson gson;

    public ObjectProperty(VersionedPrefs prefs, Gson gson, String key, TypeToken<T> typeToken) {
        this.prefs = prefs;
        this.gson = gson;
        this.key = key;
        this.type = typeToken.getType();
        TAG = "ObjectProperty<" + typeToken.getRawType().getSimpleName() + ">";
    }

    public T get() {
        T object = null;
        SharedPreferences settings = prefs.getSharedPreferences();
        String objectJson = settings.getString(key, null);

        if (StringUtils.isNotBlank(objectJson)) {
            try {
                object = gson.fromJson(objectJson, type);
            } catch (JsonSyntaxException e) {
                Timber.e(e);
            }
        }
        return object;
    }

    public void set(T value) {
        // set(null) stores "null", which get parses back to null. apply writes to disk in the
        // background.
        prefs.getSharedPreferences().edit().putString(key, gson.toJson(value)).apply();
    }
}
