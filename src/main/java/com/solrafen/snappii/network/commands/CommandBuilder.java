package com.solrafen.snappii.network.commands;

import java.util.Map;

/**
 * Builds a command with the parameters that every command sends: its name ("command"), whether
 * the answer is to be compressed ("compression", 1 or 0) and, when there is one, the app's state
 * ("appState").
 */
public abstract class CommandBuilder<T extends BaseApiRequest> {

    public T build() {
        T command = createNewCommand();
        Map<String, Object> params = command.getParams();
        params.put("command", command.getCommand());
        params.put("compression", command.isCompressed() ? 1 : 0);
        addNotNullParam("appState", getAppState(), params);
        return command;
    }

    protected abstract T createNewCommand();

    protected abstract String getAppState();

    protected void addNotNullParam(String key, Object value, Map<String, Object> params) {
        if (value != null) {
            params.put(key, value);
        }
    }
}
