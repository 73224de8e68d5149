package stubserver;

import com.google.gson.JsonElement;

import java.util.Map;

/**
 * Part of the server replacement: the app's config, texts and data source rows.
 */
class DataCommands {
    private final StubServer server;

    DataCommands(StubServer server) {
        this.server = server;
    }

    JsonElement run(String command, Map<String, String> params) {
        throw new ApiError(400, ApiError.UNKNOWN_COMMAND, "Unknown command " + command);
    }
}
