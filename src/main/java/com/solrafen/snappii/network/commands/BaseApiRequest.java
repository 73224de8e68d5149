/*
 * Base for server commands: the endpoint falls back to the app's server address while none is set,
 * every command reports itself encrypted, and compression is off until setCompressed(true).
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.network.responses.ApiResponse;

/**
 * A command that goes to the app's server address unless it is given another, encrypted.
 */
public abstract class BaseApiRequest<T extends ApiResponse> implements ApiRequest<T> {
    private String apiEndpoint;
    private boolean compressed;

    @Override
    public String getApiEndpoint() {
        // The endpoint is read at each call, so setApiEndpoint(null) restores the fallback.
        return apiEndpoint != null ? apiEndpoint : SnappiiApplication.getInstance().getProcessorUrl();
    }

    public void setApiEndpoint(String apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
    }

    @Override
    public boolean isEncrypted() {
        return true;
    }

    @Override
    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
}
