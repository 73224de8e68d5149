package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.ApiResponse;

import java.util.Map;

/**
 * A command to the app's server and the type of its answer.
 */
public interface ApiRequest<T extends ApiResponse> {
    String getApiEndpoint();

    String getCommand();

    Map<String, Object> getParams();

    /**
     * Whether the parameters go out, and the answer comes back, encrypted.
     */
    boolean isEncrypted();

    /**
     * Whether the answer comes back compressed.
     */
    boolean isCompressed();

    Class<T> getResponseType();
}
