package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google Play services' instance id: this app instance's id, and a push token per
 * sender id, handed out until it is deleted. It reaches no Google server.
 */
public class InstanceID {
    private static InstanceID instance;

    private final String id = UUID.randomUUID().toString();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public String getId() {
        return id;
    }

    /**
     * The token of the sender id for this scope; a new one when none was given or it was deleted.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) {
        String key = authorizedEntity + "/" + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = id + ":" + UUID.randomUUID();
            tokens.put(key, token);
        }
        return token;
    }

    public void deleteToken(String authorizedEntity, String scope) {
        tokens.remove(authorizedEntity + "/" + scope);
    }
}
