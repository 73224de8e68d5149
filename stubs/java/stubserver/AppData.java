package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the server replacement: one app as the file it was given describes it. The file holds
 * {"appId", "info", "config", "localizations": {language: {key: text}}, "users": [...],
 * "dataSources": {id: [rows]}, "fonts": {name: path}, "files": {name: path}, "taxAndShipping":
 * [...]}; paths are relative to the file's folder.
 */
class AppData {
    final long appId;
    final JsonElement info;
    final JsonObject config;
    final JsonObject localizations;
    final List<JsonObject> users = new ArrayList<>();
    final Map<String, File> fonts = new LinkedHashMap<>();
    final Map<String, File> files = new LinkedHashMap<>();
    final Map<Integer, List<JsonObject>> rows = new LinkedHashMap<>();
    /** Where the app ships to, and the tax there. */
    final com.google.gson.JsonArray taxAndShipping;
    /** The push tokens that devices registered, by "deviceId/channel". */
    final Map<String, String> pushTokens = new java.util.concurrent.ConcurrentHashMap<>();
    /** The community's questions, each with its responses, and the reviews of businesses. */
    final List<JsonObject> questions = new ArrayList<>();
    final List<JsonObject> reviews = new ArrayList<>();
    /** The user actions that the app sent, in order. */
    final List<String> userActions = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The custom operations run on data sources' lists, in order, each with its parameters. */
    final List<JsonObject> customOperations = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The places of devices' tracking sessions that the app sent, in order. */
    final List<JsonObject> locations = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** How many reports the server has made of the app's forms. */
    int reports;
    /** The products subscribed to, by the user id that sent them. */
    final Map<String, List<String>> subscriptions = new java.util.concurrent.ConcurrentHashMap<>();

    AppData(JsonObject app, File baseDir) {
        appId = app.get("appId").getAsLong();
        info = app.has("info") ? app.get("info") : new JsonObject();
        config = object(app, "config");
        localizations = object(app, "localizations");
        taxAndShipping = app.has("taxAndShipping") ? app.getAsJsonArray("taxAndShipping") : new com.google.gson.JsonArray();
        if (app.has("users")) {
            for (JsonElement user : app.getAsJsonArray("users")) {
                users.add(user.getAsJsonObject());
            }
        }
        paths(object(app, "fonts"), baseDir, fonts);
        paths(object(app, "files"), baseDir, files);
        JsonObject dataSources = object(app, "dataSources");
        for (Map.Entry<String, JsonElement> entry : dataSources.entrySet()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement row : entry.getValue().getAsJsonArray()) {
                list.add(row.getAsJsonObject());
            }
            rows.put(Integer.valueOf(entry.getKey()), list);
        }
    }

    static AppData read(File file) throws IOException {
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        File baseDir = file.getAbsoluteFile().getParentFile();
        return new AppData(JsonParser.parseString(json).getAsJsonObject(), baseDir);
    }

    /**
     * The config's data source of this id, or null.
     */
    JsonObject dataSource(int id) {
        JsonArray dataSources = config.has("dataSources") ? config.getAsJsonArray("dataSources") : new JsonArray();
        for (JsonElement dataSource : dataSources) {
            if (dataSource.getAsJsonObject().get("id").getAsInt() == id) {
                return dataSource.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The config's control of this id, inside the tabs at any depth, or null.
     */
    JsonObject control(String id) {
        return control(config.has("tabs") ? config.getAsJsonArray("tabs") : new JsonArray(), id);
    }

    private static JsonObject control(JsonArray controls, String id) {
        for (JsonElement element : controls) {
            JsonObject control = element.getAsJsonObject();
            if (control.has("id") && control.get("id").getAsString().equals(id)) {
                return control;
            }
            for (String inner : new String[]{"controls", "pages"}) {
                if (control.has(inner)) {
                    JsonObject found = control(control.getAsJsonArray(inner), id);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The user of this id, or null.
     */
    JsonObject user(int id) {
        for (JsonObject user : users) {
            if (user.get("id").getAsInt() == id) {
                return user;
            }
        }
        return null;
    }

    private static JsonObject object(JsonObject parent, String name) {
        return parent.has(name) ? parent.getAsJsonObject(name) : new JsonObject();
    }

    private static void paths(JsonObject entries, File baseDir, Map<String, File> target) {
        for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
            target.put(entry.getKey(), new File(baseDir, entry.getValue().getAsString()));
        }
    }
}
