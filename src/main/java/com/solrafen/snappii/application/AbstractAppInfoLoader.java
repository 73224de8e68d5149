/*
 * Gets app info by requesting it from the server and parsing the "info" object of the JSON
 * response, then stores it in a cache keyed by app key. When the server yields nothing, it falls
 * back to the cached copy. Subclasses supply the requestor, the command, the app key and the JSON
 * conversion in both directions.
 */
package com.solrafen.snappii.application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.GetAppInfoCommand;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;

import java.io.IOException;

import timber.log.Timber;

public abstract class AbstractAppInfoLoader<T extends AppInfo> implements AppInfoLoader {
    private AppInfoCache appInfoCache = new AppInfoCache();

    /**
     * Server data takes priority and refreshes the cache. An API exception propagates before the
     * cache is consulted. I/O and network failures give null, which switches to the cache, and the
     * cache may also return null.
     */
    @Override
    public T getAppInfo() throws SnappiiApiException {
        T appInfo = loadFromServer();
        if (appInfo == null) {
            appInfo = loadFromCache();
        } else {
            cachedAppInfo(appInfo);
        }
        return appInfo;
    }

    protected T loadFromServer() throws SnappiiApiException {
        T appInfo = null;
        try {
            GetAppInfoCommand command = createAppInfoCommand();
            String json = getRequestor().getAppInfo(command);
            JsonParser parser = new JsonParser();
            // A response that is not an object, or that lacks "info", raises a runtime exception
            // that neither catch below handles.
            JsonObject root = parser.parse(json).getAsJsonObject();
            String infoJson = root.getAsJsonObject("info").toString();
            appInfo = fromJson(infoJson);
        } catch (SnappiiApiException ex) {
            Timber.e(ex);
            // Rethrown, so getAppInfo does not fall back to the cache for API errors.
            throw ex;
        } catch (IOException | NetworkException ex) {
            Timber.e(ex);
        }
        return appInfo;
    }

    protected abstract NewSnappiiRequestor getRequestor();

    protected T loadFromCache() {
        T cachedAppInfo = null;
        String appKey = getAppKey();
        String json = appInfoCache.load(appKey);
        if (json != null) {
            cachedAppInfo = fromJson(json);
        }
        return cachedAppInfo;
    }

    protected abstract T fromJson(String json);

    protected abstract String getAppKey();

    /**
     * When toJson returns null nothing is stored, so the older cache entry stays.
     */
    protected void cachedAppInfo(T appInfo) {
        String json = toJson(appInfo);
        if (json != null) {
            String appKey = getAppKey();
            appInfoCache.store(json, appKey);
        }
    }

    protected abstract String toJson(T appInfo);

    @Override
    public abstract GetAppInfoCommand createAppInfoCommand();

    protected abstract UserLoginInfo getUserInfo();
}
