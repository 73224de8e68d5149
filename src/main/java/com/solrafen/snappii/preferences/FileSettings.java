/*
 * Keeps named objects in one JSON object file, named key + ".json" in the given directory. Each
 * value is stored doubly encoded: the object is serialized to a JSON string, and that string
 * becomes a property value. getObject therefore reads it with getAsString and parses it again.
 * Every getObject and putObject rereads the whole file, and putObject rewrites all of it with the
 * changed property.
 */
package com.solrafen.snappii.preferences;

import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class FileSettings {
    protected Gson gson;
    protected File persistentDirectory;
    protected String key;

    public FileSettings(File persistentDirectory, String key, Gson gson) {
        this.persistentDirectory = persistentDirectory;
        this.key = key;
        this.gson = gson;
    }

    /**
     * Returns null when the property is missing, blank or not valid JSON for clazz. A file that
     * does not parse still throws from readPersistentSettings.
     */
    public <T> T getObject(String key, Class<T> clazz) {
        T object = null;
        JsonElement element = getElementByKey(key);
        if (element != null) {
            String objectJson = element.getAsString();
            if (StringUtils.isNotBlank(objectJson)) {
                try {
                    object = gson.fromJson(objectJson, clazz);
                } catch (JsonSyntaxException e) {
                    Timber.e(e);
                }
            }
        }
        return object;
    }

    /**
     * putObject("a", obj) with obj serializing to {"x":1} stores {"a":"{\"x\":1}"}. A null value
     * is stored as the string "null", which getObject parses back to null.
     */
    public <T> void putObject(String key, T value) {
        JsonObject json = readPersistentSettings().getAsJsonObject();
        String jsonStr = gson.toJson(value);
        json.addProperty(key, jsonStr);
        writePersistentSettings(json);
    }

    /**
     * A missing file, or one that vanishes between the exists check and opening it, gives an empty
     * object. Parse errors are not caught here and reach the caller.
     */
    protected synchronized JsonElement readPersistentSettings() {
        JsonElement json;
        String userInfoSettingsName = key;
        File file = getSettingsFile(userInfoSettingsName);
        if (file.exists()) {
            try {
                json = new JsonParser().parse(new FileReader(file));
            } catch (FileNotFoundException e) {
                json = new JsonObject();
            }
        } else {
            json = new JsonObject();
        }
        return json;
    }

    protected synchronized void writePersistentSettings(JsonElement json) {
        String userInfoSettingsName = key;
        File file = getSettingsFile(userInfoSettingsName);
        try {
            // Overwrites the whole file as UTF-8. A write error is only logged, so the caller is
            // not told the change was lost.
            Files.write(json.toString(), file, Charset.forName("UTF-8"));
        } catch (IOException e) {
            Timber.e(e, "writePersistentSettings: " + e.getMessage());
        }
    }

    private JsonElement getElementByKey(String key) {
        return readPersistentSettings().getAsJsonObject().get(key);
    }

    /**
     * Creates the settings directory on every call if it is absent, so that the first write can
     * succeed.
     */
    private File getSettingsFile(String userInfoSettingsName) {
        File file = new File(persistentDirectory, userInfoSettingsName + ".json");
        try {
            Files.createParentDirs(file);
        } catch (IOException e) {
            Timber.e(e, "createParentDirs: " + e.getMessage());
        }
        return file;
    }
}
