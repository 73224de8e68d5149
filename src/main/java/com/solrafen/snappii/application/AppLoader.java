/*
 * Loads one app into the shared application object. init clears the previous localizations and
 * module and initializes offline mode. load then sets up storage, localizations, config, fonts,
 * config cache and crash report data, and installs the module on the application. After that,
 * onLoaded adds preferences, the AWS wrapper, local data source sync and location. Subclasses
 * supply the config source, storage layout, providers and crash report data.
 */
package com.solrafen.snappii.application;

import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.application.configloader.SettingsConfigCache;
import com.solrafen.snappii.application.exceptions.CustomizableAppBlockedException;
import com.solrafen.snappii.application.exceptions.CustomizableAppException;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.amazon.AmazonConfiguration;
import com.solrafen.snappii.network.amazon.AmazonConfigurationProvider;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.service.LocalDataSourceSynchronizeService;
import com.solrafen.snappii.storage.ExternalStorageProvider;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.storage.StorageConfiguration;
import com.solrafen.snappii.ui.view.OfflineModeManager;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public abstract class AppLoader<APP_MODULE extends SnappiiAppModule> {
    private APP_MODULE appModule;

    public AppLoader(APP_MODULE appModule) {
        this.appModule = appModule;
    }

    public void init() {
        // Until load finishes, application accessors see no module or localizations from an
        // earlier app.
        SnappiiApplication.getInstance().setLocalizationProvider(null);
        SnappiiApplication.getInstance().setAppModule(null);
        OfflineModeManager.getInstance().init();
    }

    public abstract void prepareLoading() throws Exception;

    public final void load(boolean useRemoteProviders) throws Exception {
        // Exceptions from either stage are logged and rethrown. If onLoaded fails, the module is
        // already installed on the application.
        try {
            loadInternal(useRemoteProviders);
            onLoaded();
        } catch (Exception ex) {
            Timber.e(ex);
            throw ex;
        }
    }

    protected void loadInternal(boolean useRemoteProviders) throws Exception {
        SnappiiApplication application = SnappiiApplication.getInstance();
        // loadFonts reads appModule.getConfig(), so loadConfig must have stored the config on the
        // module. The module is installed last, so SnappiiApplication.getConfig stays null until
        // every step succeeds.
        initStorageProviders();
        loadLocalizations();
        loadConfig(useRemoteProviders);
        loadFonts();
        appModule.setConfigCache(getConfigCache());
        applyCrashReportData();
        application.setAppModule(appModule);
    }

    /**
     * Builds a new cache object on every call, backed by preferences named by getAppKeyForCache.
     */
    public ConfigCache getConfigCache() {
        return new SettingsConfigCache(PreferenceManager.getConfigStoragePreferences(getAppKeyForCache()));
    }


    protected File getInternalFileDir() {
        return getApplicationContext().getFilesDir();
    }

    public AppLoadRequest getAppLoadRequest() {
        return appModule.getAppLoadRequest();
    }

    protected void initStorageProviders() {
        StorageConfiguration storageConfiguration = getStorageConfiguration();
        InternalStorageProvider.getInstance().init(storageConfiguration);
        ExternalStorageProvider.getInstance().init(storageConfiguration);
    }

    private void initLocationProvider() {
        LocationProvider.init(getApplicationContext(), appModule.getAppPrefsProvider().getAppPrefs());
    }

    protected void onLoaded() throws IOException {
        // Set first because initLocationProvider reads appModule.getAppPrefsProvider(); moving
        // this later would leave it null there.
        appModule.setAppPrefsProvider(new DefaultAppPrefsProvider(appModule));
        initAwsWrapper();
        syncLocalDatasources(appModule);
        initLocationProvider();
    }

    private void initAwsWrapper() throws IOException {
        String appDbId = String.valueOf(appModule.getAppId());
        String deviceId = Utils.getDeviceId();
        AmazonConfiguration amazonConfiguration = appModule.getConfig().getAmazonConfiguration();
        AmazonConfigurationProvider configurationProvider = new AmazonConfigurationProvider(getApplicationContext(),
                amazonConfiguration, getRequestor(), appDbId, deviceId);
        AwsWrapper.init(configurationProvider);
    }

    protected abstract StorageConfiguration getStorageConfiguration();

    protected abstract Config loadConfig(boolean useRemoteProviders) throws Exception;

    protected void applyCrashReportData() {
        CrashReportDataMaker crashReportDataMaker = createCrashReportDataMaker();
        crashReportDataMaker.make();
    }

    protected abstract CrashReportDataMaker createCrashReportDataMaker();

    protected void loadFonts() {
        FontsProvider fontsProvider = createFontsProvider();
        fontsProvider.load(appModule.getConfig().getFonts());
        appModule.setFontsProvider(fontsProvider);
    }

    protected abstract FontsProvider createFontsProvider();

    protected String getAppKeyForCache() {
        // For example, app id 42 and user ID 7 give "42_7", so each user of an app gets separate
        // cached config.
        APP_MODULE appModule = getAppModule();
        long appId = appModule.getAppId();
        UserLoginInfo userLoginInfo = appModule.getUserCredentialsProvider().getUserInfo();
        return appId + "_" + userLoginInfo.getID();
    }

    protected void throwAppException(boolean isActive) throws CustomizableAppException {
        // Throws CustomizableAppBlockedException for an inactive app and returns normally
        // otherwise.
        if (!isActive) {
            throw new CustomizableAppBlockedException("App is blocked");
        }
    }

    public APP_MODULE getAppModule() {
        return appModule;
    }

    protected Context getApplicationContext() {
        return appModule.getApplicationContext();
    }

    protected NewSnappiiRequestor getRequestor() {
        return appModule.getRequestor();
    }

    private void loadLocalizations() {
        LocalizationProvider localizationProvider = createLocalizationsProvider();
        localizationProvider.load();
        appModule.setLocalizationsProvider(localizationProvider);
        // Stored on both the module and the application, so application lookups see it before the
        // module itself is installed.
        SnappiiApplication.getInstance().setLocalizationProvider(localizationProvider);
    }

    protected abstract LocalizationProvider createLocalizationsProvider();

    private void syncLocalDatasources(SnappiiAppModule appModule) {
        Intent syncSchemeAndDataIntent = LocalDataSourceSynchronizeService.createIntent(appModule.getApplicationContext());
        // Only starts the sync service; the sync runs in that service, not in this call.
        appModule.getApplicationContext().startService(syncSchemeAndDataIntent);
    }
}
