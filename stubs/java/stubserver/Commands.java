package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the server replacement: the answers to the app's commands, from what the server keeps.
 */
class Commands {
    private final StubServer server;
    /** OAuth sign-ins begun, by token: "dataSourceId:userId" and the consumer id ("" for none). */
    private final Map<String, String[]> pendingOAuth = new ConcurrentHashMap<>();
    /** OAuth registrations made, "dataSourceId:userId", with the consumer id that began them. */
    private final Map<String, String> registrations = new ConcurrentHashMap<>();
    private final DataCommands data;

    Commands(StubServer server) {
        this.server = server;
        this.data = new DataCommands(server, this);
    }

    JsonElement run(Map<String, String> params) {
        // the push registration names its command "cmd"
        String command = String.valueOf(params.containsKey("command") ? params.get("command") : params.get("cmd"));
        switch (command) {
            case "registerForNotification": {
                AppData app = server.app(number(params, "appGUID"));
                if (params.get("deviceToken") == null) {
                    throw new ApiError(400, ApiError.BAD_PARAMETER, "No deviceToken");
                }
                app.pushTokens.put(params.get("deviceId") + "/" + params.get("deviceTokenType"), params.get("deviceToken"));
                return result("ok");
            }
            case "getAppInfo":
                return getAppInfo(params);
            case "postActions": {
                AppData app = server.app(number(params, "appId"));
                user(app, params);
                app.userActions.addAll(java.util.Arrays.asList(String.valueOf(params.get("actions")).split(",")));
                return result("ok");
            }
            case "addQuestion":
            case "addResponse":
            case "addReview":
                return community(command, params);
            case "login":
                return login(params);
            case "signup":
                return signup(params);
            case "restorePassword":
                return restorePassword(params);
            case "removeUser":
                return removeUser(params);
            case "getTaxAndShipping":
                return taxAndShipping(params);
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
                return logoutOAuth(params);
            case "customListOperation":
                return customListOperation(params);
            case "uploadDataToDatasource": {
                // the file came before to /upload; the call names where it is kept
                AppData app = server.app(number(params, "appId"));
                String fileUrl = String.valueOf(params.get("fileUrl"));
                byte[] file = server.uploaded(fileUrl.substring(fileUrl.indexOf("/files/") + "/files/".length()));
                if (file == null) {
                    throw new ApiError(404, ApiError.UNKNOWN_FILE, "No upload " + fileUrl);
                }
                return result(String.valueOf(DataUpload.importRows(app, (int) number(params, "dataSourceId"), user(app, params), file)));
            }
            case "shareReport":
                return shareReport(params);
            case "addLocations": {
                AppData app = server.app(number(params, "appId"));
                int userId = user(app, params);
                for (JsonElement element : JsonParser.parseString(params.get("locations")).getAsJsonArray()) {
                    JsonObject location = element.getAsJsonObject();
                    location.addProperty("deviceId", params.get("deviceId"));
                    location.addProperty("userId", userId);
                    app.locations.add(location);
                }
                return result("ok");
            }
            default:
                return data.run(command, params);
        }
    }

    /**
     * Keeps a custom operation on a data source's list (the app's by its appDbId), with its set
     * and input clauses.
     */
    private JsonElement customListOperation(Map<String, String> params) {
        AppData app = server.app(number(params, "appDbId"));
        JsonObject operation = new JsonObject();
        operation.addProperty("operationName", params.get("operationName"));
        operation.addProperty("dataSourceId", (int) number(params, "dataSourceId"));
        operation.addProperty("userId", user(app, params));
        operation.add("set", JsonParser.parseString(String.valueOf(params.get("setClause"))));
        operation.add("input", JsonParser.parseString(String.valueOf(params.get("inputClause"))));
        app.customOperations.add(operation);
        return result("ok");
    }

    /**
     * Makes a PDF report of a submitted form, titled as the form, from its values; the answer
     * names where it is, under a name whose "TIMESTAMP" the app fills in.
     */
    private JsonElement shareReport(Map<String, String> params) {
        AppData app = server.app(number(params, "appId"));
        user(app, params);
        String formId = params.get("formId");
        JsonObject form = app.control(formId);
        if (form == null) {
            throw new ApiError(404, ApiError.BAD_PARAMETER, "No form " + formId);
        }
        String title = form.has("title") ? form.get("title").getAsString() : formId;
        JsonObject values = JsonParser.parseString(params.get("values")).getAsJsonObject();
        int reportId;
        synchronized (app) {
            reportId = ++app.reports;
        }
        String url = server.keepFile("report-" + app.appId + "-" + reportId + ".pdf",
                Reports.pdf(title, java.util.Collections.singletonList(values)));
        JsonObject report = new JsonObject();
        report.addProperty("url", url);
        report.addProperty("name", title + " TIMESTAMP.pdf");
        report.addProperty("formId", formId);
        report.addProperty("type", "pdf");
        report.addProperty("isComplete", true);
        report.addProperty("reportId", reportId);
        JsonObject answer = new JsonObject();
        answer.add("report", report);
        return answer;
    }

    /**
     * Completes the sign-in begun with this token; false for a token the server never gave.
     */
    boolean completeOAuth(String token) {
        String[] registration = token != null ? pendingOAuth.remove(token) : null;
        if (registration == null) {
            return false;
        }
        registrations.put(registration[0], registration[1]);
        return true;
    }

    /**
     * Ends the user's registration with the data source named, or all those begun for the consumer
     * named.
     */
    private JsonElement logoutOAuth(Map<String, String> params) {
        int userId = user(null, params);
        String consumerId = params.get("consumerId");
        if (params.get("dataSourceId") != null) {
            registrations.remove(webServiceDataSource(params).get("id").getAsInt() + ":" + userId);
        } else if (consumerId != null) {
            registrations.entrySet().removeIf(registration -> consumerId.equals(registration.getValue())
                    && registration.getKey().endsWith(":" + userId));
        } else {
            throw new ApiError(400, ApiError.BAD_PARAMETER, "No dataSourceId or consumerId");
        }
        return result("ok");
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
        app.subscriptions.computeIfAbsent(String.valueOf(params.get("userId")), user -> new CopyOnWriteArrayList<>()).add(productId);
        return result("Subscription " + productId + " of app " + app.appId + " kept");
    }

    /**
     * Keeps a question, a response under its question, or a review, and answers with what it kept.
     */
    private JsonElement community(String command, Map<String, String> params) {
        AppData app = server.app(number(params, "appId"));
        JsonObject kept = new JsonObject();
        kept.addProperty("userId", user(app, params));
        kept.addProperty("text", params.get("text"));
        JsonObject answer = new JsonObject();
        synchronized (app) {
            if ("addQuestion".equals(command)) {
                kept.addProperty("id", app.questions.size() + 1);
                kept.add("responses", new com.google.gson.JsonArray());
                app.questions.add(kept);
                answer.add("question", kept);
            } else if ("addResponse".equals(command)) {
                int questionId = (int) number(params, "questionId");
                if (questionId < 1 || questionId > app.questions.size()) {
                    throw new ApiError(404, ApiError.BAD_PARAMETER, "No question " + questionId);
                }
                JsonObject question = app.questions.get(questionId - 1);
                kept.addProperty("id", question.getAsJsonArray("responses").size() + 1);
                kept.addProperty("questionId", questionId);
                question.getAsJsonArray("responses").add(kept);
                answer.add("response", kept);
            } else {
                kept.addProperty("rating", Float.parseFloat(params.get("rating")));
                kept.addProperty("businessName", params.get("businessName"));
                kept.addProperty("latitude", Double.parseDouble(params.get("latitude")));
                kept.addProperty("longitude", Double.parseDouble(params.get("longitude")));
                app.reviews.add(kept);
                answer.add("review", kept);
            }
        }
        return answer;
    }

    /**
     * The app's user with this e-mail and password, without the password.
     */
    private JsonElement login(Map<String, String> params) {
        AppData app = server.app(number(params, "appId"));
        for (JsonObject user : app.users) {
            if (user.has("email") && user.get("email").getAsString().equalsIgnoreCase(String.valueOf(params.get("email")))
                    && user.has("password") && user.get("password").getAsString().equals(params.get("password"))) {
                JsonObject known = user.deepCopy();
                known.remove("password");
                JsonObject answer = new JsonObject();
                answer.add("user", known);
                return answer;
            }
        }
        throw new ApiError(403, ApiError.UNKNOWN_USER, "Wrong e-mail or password");
    }

    /**
     * Registers a new user of the app with the e-mail, name and password, under the next free id;
     * the answer is the user without the password. An e-mail already known is refused.
     */
    private JsonElement signup(Map<String, String> params) {
        AppData app = server.app(number(params, "appId"));
        String email = String.valueOf(params.get("email"));
        JsonObject user = new JsonObject();
        synchronized (app) {
            int lastId = 0;
            for (JsonObject known : app.users) {
                if (known.has("email") && known.get("email").getAsString().equalsIgnoreCase(email)) {
                    throw new ApiError(409, ApiError.BAD_PARAMETER, "E-mail already registered: " + email);
                }
                lastId = Math.max(lastId, known.get("id").getAsInt());
            }
            user.addProperty("id", lastId + 1);
            user.addProperty("name", params.get("name"));
            user.addProperty("email", email);
            user.addProperty("userGuid", UUID.randomUUID().toString());
            user.addProperty("password", params.get("password"));
            app.users.add(user);
        }
        JsonObject known = user.deepCopy();
        known.remove("password");
        JsonObject answer = new JsonObject();
        answer.add("user", known);
        return answer;
    }

    /**
     * Gives the app's user with this e-mail a new password, kept as the user's "newPassword" until
     * the mail that carries it is sent; an unknown e-mail is refused.
     */
    private JsonElement restorePassword(Map<String, String> params) {
        AppData app = server.app(number(params, "appId"));
        synchronized (app) {
            for (JsonObject user : app.users) {
                if (user.has("email") && user.get("email").getAsString().equalsIgnoreCase(String.valueOf(params.get("email")))) {
                    user.addProperty("newPassword", UUID.randomUUID().toString().substring(0, 8));
                    return result("ok");
                }
            }
        }
        throw new ApiError(404, ApiError.UNKNOWN_USER, "No user with e-mail " + params.get("email"));
    }

    /**
     * Deletes the account of the user who asks; nobody logged in is refused.
     */
    private JsonElement removeUser(Map<String, String> params) {
        AppData app = server.app(number(params, "appId"));
        int userId = user(app, params);
        if (userId <= 0) {
            throw new ApiError(403, ApiError.UNKNOWN_USER, "Nobody to remove");
        }
        synchronized (app) {
            app.users.remove(app.user(userId));
        }
        return result("ok");
    }

    /**
     * Shipping and tax of an amount sent to the country and state named, from the app file's
     * "taxAndShipping" entries ({"country", "state" (none for the whole country), "shippingAmount",
     * "taxRate"}); a place that no entry names is a wrong address.
     */
    private JsonElement taxAndShipping(Map<String, String> params) {
        AppData app = server.app(number(params, "appId"));
        java.math.BigDecimal amount = new java.math.BigDecimal(params.get("amount"));
        for (JsonElement element : app.taxAndShipping) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("country").getAsString().equals(params.get("countryName"))
                    && (!entry.has("state") || entry.get("state").getAsString().equals(params.get("stateName")))) {
                JsonObject amounts = new JsonObject();
                amounts.addProperty("shippingAmount", entry.get("shippingAmount").getAsBigDecimal());
                amounts.addProperty("taxAmount", amount.multiply(entry.get("taxRate").getAsBigDecimal())
                        .setScale(2, java.math.RoundingMode.HALF_UP));
                JsonObject answer = new JsonObject();
                answer.add("result", amounts);
                return answer;
            }
        }
        throw new ApiError(400, ApiError.BAD_PARAMETER, "No shipping to " + params.get("stateName") + ", " + params.get("countryName"));
    }

    private JsonElement verifyOAuth(Map<String, String> params) {
        boolean needed = oAuthNeeded(webServiceDataSource(params), params);
        JsonObject value = new JsonObject();
        value.addProperty("value", needed);
        JsonObject answer = new JsonObject();
        answer.add("result", value);
        return answer;
    }

    /**
     * Whether the calling user has yet to sign in with the data source's OAuth provider: a web
     * service whose OAuth mode isn't "none", with which the user hasn't registered.
     */
    boolean oAuthNeeded(JsonObject dataSource, Map<String, String> params) {
        JsonObject webSettings = dataSource.getAsJsonObject("webSettings");
        String mode = webSettings != null && webSettings.has("oAuthMode") ? webSettings.get("oAuthMode").getAsString() : "none";
        return "webService".equals(string(dataSource, "type")) && !"none".equals(mode)
                && !registrations.containsKey(dataSource.get("id").getAsInt() + ":" + user(null, params));
    }

    private JsonElement startOAuth(Map<String, String> params) {
        JsonObject dataSource = webServiceDataSource(params);
        int userId = user(null, params);
        String token = UUID.randomUUID().toString();
        String consumerId = params.get("consumerId");
        pendingOAuth.put(token, new String[]{dataSource.get("id").getAsInt() + ":" + userId, consumerId != null ? consumerId : ""});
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
