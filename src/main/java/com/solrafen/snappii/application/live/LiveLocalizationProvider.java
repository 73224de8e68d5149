/*
 * Fetches the app's texts for the device's language from the server and keeps them in a map that
 * getString reads. load sends command getLocalizations with the app id and the language code of
 * Locale.getDefault, parses the answer as JSON and copies each entry of its "strings" object into
 * the map. A failure is logged and ends the copy, and entries already copied stay.
 */
package com.solrafen.snappii.application.live;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.network.RequestParams;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * The app's texts in the device's language, from the app's server; without them the app shows
 * its built-in texts.
 */
class LiveLocalizationProvider implements LocalizationProvider {
    private final LiveAppModule appModule;
    private final Map<String, String> strings = new HashMap<>();

    LiveLocalizationProvider(LiveAppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public void load() {
        RequestParams params = new RequestParams()
                .put("command", "getLocalizations")
                .put("appId", appModule.getAppId())
                .put("language", Locale.getDefault().getLanguage());
        try {
            JsonObject answer = JsonParser.parseString(appModule.getRequestor().execute(params)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : answer.getAsJsonObject("strings").entrySet()) {
                // A later load overwrites existing keys. A value that is not a JSON primitive
                // throws here, which ends the loop.
                strings.put(entry.getKey(), entry.getValue().getAsString());
            }
        } catch (Exception e) {
            Timber.e(e, "The app's texts are not available");
        }
    }

    @Override
    public String getString(String key) {
        // Returns null for a key that was never loaded.
        return strings.get(key);
    }
}
