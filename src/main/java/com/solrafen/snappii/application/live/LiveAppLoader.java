/*
 * Fills in AppLoader's steps for an app served live. prepareLoading reads and checks the app's
 * info. loadConfig fetches the config from the server or reads back the kept copy, then sets it on
 * the module. The create methods give crash report, font and text providers bound to the same
 * module. The app's files live in a storage folder named by its id.
 */
package com.solrafen.snappii.application.live;

import com.solrafen.snappii.application.AndroidFontsDiskCache;
import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.application.CrashReportDataMaker;
import com.solrafen.snappii.application.FontsMemoryCache;
import com.solrafen.snappii.application.FontsProvider;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.application.exceptions.CustomizableAppException;
import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.RequestParams;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.storage.StorageConfiguration;

/**
 * Loads an app from its server: its info (a blocked app stops here), texts, config and fonts. The
 * config is kept on the device, so that a load without the server reads it back.
 */
public class LiveAppLoader extends AppLoader<LiveAppModule> {

    public LiveAppLoader(LiveAppModule appModule) {
        super(appModule);
    }

    /**
     * Without the app's info, from the server or kept, the app can't be checked and doesn't load,
     * as a blocked app doesn't.
     */
    @Override
    public void prepareLoading() throws Exception {
        LiveAppInfo appInfo = new LiveAppInfoLoader(getAppModule()).getAppInfo();
        if (appInfo == null) {
            throw new CustomizableAppException("The app's info can't be read");
        }
        // The info is set on the module before the active check, so the module holds it even when
        // the app turns out to be blocked.
        getAppModule().setAppInfo(appInfo);
        throwAppException(appInfo.isActive());
    }

    @Override
    protected StorageConfiguration getStorageConfiguration() {
        // App 42 keeps its files in the folder "42", so apps with different ids use separate
        // folders.
        return new StorageConfiguration.Builder(getApplicationContext())
                .setFolder(String.valueOf(getAppModule().getAppId()))
                .build();
    }

    @Override
    protected Config loadConfig(boolean useRemoteProviders) throws Exception {
        ConfigCache configCache = getConfigCache();
        String json;
        if (useRemoteProviders) {
            RequestParams params = new RequestParams()
                    .put("command", "getAppConfig")
                    .put("appId", getAppModule().getAppId())
                    .put("userId", getAppModule().getUserCredentialsProvider().getUserInfo().getID())
                    .put("branch", getAppLoadRequest().getBranch());
            json = getRequestor().execute(params);
        } else {
            // Without the server, only the kept JSON can be used. A null means nothing was ever
            // stored in this cache, so the load fails instead of parsing nothing.
            json = configCache.load();
            if (json == null) {
                throw new IllegalStateException("No config of app " + getAppModule().getAppId() + " is kept");
            }
        }
        Config config = Config.fromJson(json);
        // The JSON is stored only after Config.fromJson returns, so an answer that fails to parse
        // throws before it can replace the kept config. A load from the cache doesn't write back
        // what it just read.
        if (useRemoteProviders) {
            configCache.store(json);
        }
        // The config is set on the module as well as returned, so holders of the module read it
        // through getConfig.
        getAppModule().setConfig(config);
        return config;
    }

    @Override
    protected CrashReportDataMaker createCrashReportDataMaker() {
        return new LiveCrashReportDataMaker(getAppModule());
    }

    @Override
    protected FontsProvider createFontsProvider() {
        // Each fonts provider gets a fresh memory cache, while font files go to disk under the
        // directory of the app storage root.
        return new LiveFontsProvider(getAppModule(), new FontsMemoryCache(),
                new AndroidFontsDiskCache(InternalStorageProvider.getInstance().getAppStorage().root().getDirectory()));
    }

    @Override
    protected LocalizationProvider createLocalizationsProvider() {
        return new LiveLocalizationProvider(getAppModule());
    }
}
