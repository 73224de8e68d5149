package com.solrafen.snappii.network.responses;

/**
 * A typed answer of the app's server to one API command.
 */
public interface ApiResponse<T> {
    T getData();
}
