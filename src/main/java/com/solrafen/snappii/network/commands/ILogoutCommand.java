package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.ResultResponse;

/**
 * A command that logs the user out on the server.
 */
public interface ILogoutCommand extends ApiRequest<ResultResponse> {
}
