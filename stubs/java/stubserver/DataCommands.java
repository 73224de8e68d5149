package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the server replacement: an app's config and texts, and the rows of its data sources.
 * Rows get the system fields (primary key, user, last update, deleted flag) when added; a removed
 * row stays, flagged deleted. Where items are [{"field", "condition", "from", "to", "operator"}]:
 * EQUALS or RANGE, joined left to right by their operator, grouped by LEFT_ and RIGHT_BRACKET.
 */
class DataCommands {
    private final StubServer server;
    private final Commands commands;

    DataCommands(StubServer server, Commands commands) {
        this.server = server;
        this.commands = commands;
    }

    JsonElement run(String command, Map<String, String> params) {
        switch (command) {
            case "getAppConfig": {
                AppData app = server.app(Commands.number(params, "appId"));
                Commands.userIdOf(server, app, params);
                JsonObject config = app.config.deepCopy();
                // the app registers for pushes with the server that gave it its config
                if (!config.has("requestProcessorUrl")) {
                    config.addProperty("requestProcessorUrl", server.getProcessorUrl());
                }
                return config;
            }
            case "getLocalizations": {
                AppData app = server.app(Commands.number(params, "appId"));
                String language = params.get("language");
                JsonObject answer = new JsonObject();
                answer.add("strings", app.localizations.has(language) ? app.localizations.get(language)
                        : app.localizations.has("en") ? app.localizations.get("en") : new JsonObject());
                return answer;
            }
            case "selectData":
                return select(params);
            case "packedSelect": {
                // several selects in one request, answered in their order
                JsonArray results = new JsonArray();
                for (JsonElement query : JsonParser.parseString(params.get("queries")).getAsJsonArray()) {
                    Map<String, String> one = new java.util.HashMap<>(params);
                    for (Map.Entry<String, JsonElement> field : query.getAsJsonObject().entrySet()) {
                        one.put(field.getKey(), field.getValue().getAsString());
                    }
                    results.add(select(one));
                }
                JsonObject answer = new JsonObject();
                answer.add("results", results);
                return answer;
            }
            case "addData":
                return add(params);
            case "updateData":
                return Commands.result(String.valueOf(update(params, JsonParser.parseString(params.get("values")).getAsJsonObject())));
            default:
                throw new ApiError(400, ApiError.UNKNOWN_COMMAND, "Unknown command " + command);
        }
    }

    private JsonElement select(Map<String, String> params) {
        List<JsonObject> rows = matching(params);
        // a web service with OAuth answers only a user registered with its provider
        if (commands.oAuthNeeded(server.app(Commands.number(params, "appId")).dataSource((int) Commands.number(params, "dataSourceId")), params)) {
            throw new ApiError(403, ApiError.UNKNOWN_USER, "Not signed in with the OAuth provider of data source " + params.get("dataSourceId"));
        }
        JsonArray sort = params.containsKey("sort") ? JsonParser.parseString(params.get("sort")).getAsJsonArray() : new JsonArray();
        rows.sort((a, b) -> {
            for (JsonElement option : sort) {
                String field = option.getAsJsonObject().get("field").getAsString();
                int order = compare(value(a, field), value(b, field));
                if (order != 0) {
                    return option.getAsJsonObject().get("ascending").getAsBoolean() ? order : -order;
                }
            }
            return 0;
        });
        int start = params.containsKey("start") ? Integer.parseInt(params.get("start")) : 0;
        int pageSize = params.containsKey("pageSize") ? Integer.parseInt(params.get("pageSize")) : rows.size();
        JsonArray items = new JsonArray();
        for (int i = start; i < rows.size() && i - start < pageSize; i++) {
            items.add(rows.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total", rows.size());
        answer.add("items", items);
        if (params.containsKey("aggregates")) {
            answer.add("aggregates", aggregates(JsonParser.parseString(params.get("aggregates")).getAsJsonObject(), rows));
        }
        return answer;
    }

    private JsonElement add(Map<String, String> params) {
        List<JsonObject> rows = table(params);
        JsonObject row = JsonParser.parseString(params.get("values")).getAsJsonObject();
        String key = UUID.randomUUID().toString();
        row.addProperty("snappii_primary_key", key);
        row.addProperty("snappii_userid", String.valueOf(Commands.userIdOf(server, null, params)));
        row.addProperty("snappii_is_deleted", "false");
        row.addProperty("snappii_last_update", now());
        synchronized (rows) {
            rows.add(row);
        }
        return Commands.result(key);
    }

    private int update(Map<String, String> params, JsonObject values) {
        List<JsonObject> rows = matching(params);
        for (JsonObject row : rows) {
            for (Map.Entry<String, JsonElement> value : values.entrySet()) {
                row.add(value.getKey(), value.getValue());
            }
            row.addProperty("snappii_last_update", now());
        }
        return rows.size();
    }

    /**
     * The rows of the call's data source that its where items (and parent key) pick.
     */
    private List<JsonObject> matching(Map<String, String> params) {
        JsonArray where = params.containsKey("where") ? JsonParser.parseString(params.get("where")).getAsJsonArray() : new JsonArray();
        String parentKey = params.get("parentKey");
        List<JsonObject> result = new ArrayList<>();
        List<JsonObject> rows = table(params);
        synchronized (rows) {
            for (JsonObject row : rows) {
                if (matches(where, row) && (parentKey == null || parentKey.equals(value(row, "snappii_parent_key")))) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    /**
     * The rows of the call's data source; rows given without system fields get them.
     */
    private List<JsonObject> table(Map<String, String> params) {
        AppData app = server.app(Commands.number(params, "appId"));
        int id = (int) Commands.number(params, "dataSourceId");
        if (app.dataSource(id) == null) {
            throw new ApiError(404, ApiError.UNKNOWN_DATA_SOURCE, "Unknown data source " + id);
        }
        synchronized (app.rows) {
            List<JsonObject> rows = app.rows.get(id);
            if (rows == null) {
                rows = new ArrayList<>();
                app.rows.put(id, rows);
            }
            for (JsonObject row : rows) {
                if (!row.has("snappii_primary_key")) {
                    row.addProperty("snappii_primary_key", UUID.randomUUID().toString());
                    row.addProperty("snappii_last_update", now());
                }
                if (!row.has("snappii_userid")) {
                    row.addProperty("snappii_userid", "0");
                }
                if (!row.has("snappii_is_deleted")) {
                    row.addProperty("snappii_is_deleted", "false");
                }
            }
            return rows;
        }
    }

    private static boolean matches(JsonArray where, JsonObject row) {
        Deque<Object[]> groups = new ArrayDeque<>();
        Boolean result = null;
        for (JsonElement element : where) {
            JsonObject item = element.getAsJsonObject();
            String condition = item.get("condition").getAsString();
            String operator = text(item, "operator");
            if ("LEFT_BRACKET".equals(condition)) {
                groups.push(new Object[]{result, operator});
                result = null;
            } else if ("RIGHT_BRACKET".equals(condition)) {
                Object[] outer = groups.pop();
                result = join((Boolean) outer[0], (String) outer[1], result == null || result);
            } else {
                String value = value(row, text(item, "field"));
                String from = text(item, "from");
                boolean test;
                if ("RANGE".equals(condition)) {
                    String to = text(item, "to");
                    test = (blank(from) || compare(value, from) >= 0) && (blank(to) || compare(value, to) <= 0);
                } else if ("EQUALS".equals(condition)) {
                    test = compare(value, from) == 0;
                } else {
                    throw new ApiError(400, ApiError.BAD_PARAMETER, "Unknown condition " + condition);
                }
                result = join(result, operator, test);
            }
        }
        return result == null || result;
    }

    private static JsonObject aggregates(JsonObject functions, List<JsonObject> rows) {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : functions.entrySet()) {
            String function = entry.getValue().getAsJsonObject().get("function").getAsString();
            String field = text(entry.getValue().getAsJsonObject(), "field");
            List<String> values = new ArrayList<>();
            double sum = 0;
            for (JsonObject row : rows) {
                String value = value(row, field);
                if (value != null && !value.isEmpty()) {
                    values.add(value);
                    Double number = number(value);
                    sum += number != null ? number : 0;
                }
            }
            values.sort(DataCommands::compare);
            switch (function) {
                case "COUNT":
                    result.addProperty(entry.getKey(), String.valueOf(rows.size()));
                    break;
                case "SUM":
                    result.addProperty(entry.getKey(), format(sum));
                    break;
                case "AVG":
                    result.addProperty(entry.getKey(), format(values.isEmpty() ? 0 : sum / values.size()));
                    break;
                case "MIN":
                case "MAX":
                    if (!values.isEmpty()) {
                        result.addProperty(entry.getKey(), values.get("MIN".equals(function) ? 0 : values.size() - 1));
                    }
                    break;
                default:
                    throw new ApiError(400, ApiError.BAD_PARAMETER, "Unknown aggregate " + function);
            }
        }
        return result;
    }

    private static Boolean join(Boolean left, String operator, boolean right) {
        return left == null ? right : "OR".equalsIgnoreCase(operator) ? left || right : left && right;
    }

    private static int compare(String a, String b) {
        Double x = number(a);
        Double y = number(b);
        if (x != null && y != null) {
            return Double.compare(x, y);
        }
        return (a == null ? "" : a).compareToIgnoreCase(b == null ? "" : b);
    }

    private static Double number(String text) {
        try {
            return text == null ? null : Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String format(double number) {
        return number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number);
    }

    private static String value(JsonObject row, String field) {
        JsonElement value = field == null ? null : row.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String text(JsonObject object, String name) {
        return value(object, name);
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
