package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the server replacement: the answers to the app's commands, from what the server keeps.
 */
class Commands {
    private final StubServer server;
    /** OAuth sign-ins begun, by token: "dataSourceId:userId". */
    private final Map<String, String> pendingOAuth = new ConcurrentHashMap<>();
    /** OAuth registrations made: "dataSourceId:userId". */
    private final Set<String> registrations = ConcurrentHashMap.newKeySet();
    private final DataCommands data;

    Commands(StubServer server) {
        this.server = server;
        this.data = new DataCommands(server);
    }

    JsonElement run(Map<String, String> params) {
        String command = String.valueOf(params.get("command"));
        switch (command) {
            case "getAppInfo":
                return getAppInfo(params);
            case "sendSubscriptionInfo":
                return sendSubscriptionInfo(params);
            case "verifyOAuth":
                return verifyOAuth(params);
            case "startOAuth":
                return startOAuth(params);
            case "logout":
                server.app(number(params, "appId"));
                return result("ok");
            case "logoutOAuth":
                registrations.remove(webServiceDataSource(params) + ":" + user(null, params));
                return result("ok");
            default:
                return data.run(command, params);
        }
    }

    /**
     * Completes the sign-in begun with this token; false for a token the server never gave.
     */
    boolean completeOAuth(String token) {
        String key = token != null ? pendingOAuth.remove(token) : null;
        if (key == null) {
            return false;
        }
        registrations.add(key);
        return true;
    }

    private JsonElement getAppInfo(Map<String, String> params) {
        AppData app = server.app(number(params, "appId"));
        user(app, params);
        JsonObject answer = new JsonObject();
        answer.add("info", app.info);
        return answer;
    }

    private JsonElement sendSubscriptionInfo(Map<String, String> params) {
        AppData app = server.app(number(params, "appDbId"));
        String productId = params.get("snappiiProductId");
        if (productId == null) {
            throw new ApiError(400, ApiError.BAD_PARAMETER, "No product");
        }
        return result("Subscription " + productId + " of app " + app.appId + " kept");
    }

    private JsonElement verifyOAuth(Map<String, String> params) {
        JsonObject dataSource = webServiceDataSource(params);
        int userId = user(null, params);
        String mode = dataSource.has("webSettings")
                ? dataSource.getAsJsonObject("webSettings").get("oAuthMode").getAsString() : "none";
        boolean needed = !"none".equals(mode) && !registrations.contains(dataSource.get("id").getAsInt() + ":" + userId);
        JsonObject value = new JsonObject();
        value.addProperty("value", needed);
        JsonObject answer = new JsonObject();
        answer.add("result", value);
        return answer;
    }

    private JsonElement startOAuth(Map<String, String> params) {
        JsonObject dataSource = webServiceDataSource(params);
        int userId = user(null, params);
        String token = UUID.randomUUID().toString();
        pendingOAuth.put(token, dataSource.get("id").getAsInt() + ":" + userId);
        JsonObject answer = new JsonObject();
        answer.addProperty("authenticationUrl", server.getUrl() + "/oauth/authorize?token=" + token);
        return answer;
    }

    /**
     * The web service data source that the call names, of whichever app has it.
     */
    private JsonObject webServiceDataSource(Map<String, String> params) {
        int id = (int) number(params, "dataSourceId");
        for (AppData app : server.apps()) {
            JsonObject dataSource = app.dataSource(id);
            if (dataSource != null && "webService".equals(string(dataSource, "type"))) {
                return dataSource;
            }
        }
        throw new ApiError(404, ApiError.UNKNOWN_DATA_SOURCE, "No web service data source " + id);
    }

    /**
     * The calling user's id: 0 or less is nobody; any other id must be a user of the app, or of
     * some app when the call names none.
     */
    static int userIdOf(StubServer server, AppData app, Map<String, String> params) {
        String text = params.get("userId");
        int userId = text == null || text.isEmpty() ? 0 : Integer.parseInt(text);
        if (userId > 0) {
            boolean known = false;
            for (AppData candidate : app != null ? java.util.Collections.singletonList(app) : server.apps()) {
                known |= candidate.user(userId) != null;
            }
            if (!known) {
                throw new ApiError(404, ApiError.UNKNOWN_USER, "Unknown user " + userId);
            }
        }
        return userId;
    }

    private int user(AppData app, Map<String, String> params) {
        return userIdOf(server, app, params);
    }

    static long number(Map<String, String> params, String name) {
        try {
            return Long.parseLong(params.get(name));
        } catch (NumberFormatException e) {
            throw new ApiError(400, ApiError.BAD_PARAMETER, "Bad " + name + ": " + params.get(name));
        }
    }

    static JsonObject result(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", text);
        return answer;
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : null;
    }
}
