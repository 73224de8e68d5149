package com.solrafen.snappii.application;

import com.solrafen.snappii.network.commands.GetAppInfoCommand;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;

/**
 * Gives the info of the app being loaded.
 */
public interface AppInfoLoader {
    AppInfo getAppInfo() throws SnappiiApiException;

    GetAppInfoCommand createAppInfoCommand();
}
