package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.network.responses.ApiResponse;

/**
 * A command that goes to the app's server address unless it is given another, encrypted unless
 * told otherwise.
 */
public abstract class BaseApiRequest<T extends ApiResponse> implements ApiRequest<T> {
    private String apiEndpoint;
    private boolean encrypted = true;
    private boolean compressed;

    @Override
    public String getApiEndpoint() {
        return apiEndpoint != null ? apiEndpoint : SnappiiApplication.getInstance().getProcessorUrl();
    }

    public void setApiEndpoint(String apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    @Override
    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
}
