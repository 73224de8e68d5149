/*
 * Base app module holding the per-app services that AppLoader fills in while loading: config,
 * fonts, localizations, preferences, config cache and app info. The requestor, context and load
 * request are fixed at construction. The credentials provider is the only service built on demand,
 * once, through the subclass factory. The other services have plain setters and stay null until
 * the loader sets them.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.NewSnappiiRequestor;

public abstract class AbstractAppModule<T extends AppInfo> implements SnappiiAppModule<T> {

    private Config config;

    /**
     * Lock used only for the one-time creation of credentialsProvider.
     */
    private final Object credentialsLocker = new Object();

    /**
     * Volatile so the double-checked lock publishes a fully built provider to other threads.
     */
    private volatile UserCredentialsProvider credentialsProvider;
    private NewSnappiiRequestor requestor;
    private FontsProvider fontsProvider;
    private LocalizationProvider localizationProvider;
    private AppPrefsProvider appPrefsProvider;
    private ConfigCache configCache;
    private Context applicationContext;
    private AppLoadRequest loadRequest;
    private T appInfo;

    public AbstractAppModule(Context applicationContext,
                             NewSnappiiRequestor requestor,
                             AppLoadRequest loadRequest) {
        this.requestor = requestor;
        this.applicationContext = applicationContext;
        this.loadRequest = loadRequest;
    }

    @Override
    public Context getApplicationContext() {
        return applicationContext;
    }

    @Override
    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    @Override
    public FontsProvider getFontsProvider() {
        return fontsProvider;
    }

    @Override
    public UserCredentialsProvider getUserCredentialsProvider() {
        // The unlocked check skips locking once a provider exists. The second check inside the
        // lock keeps two racing threads from both calling createCredentialsProvider.
        if (credentialsProvider == null) {
            synchronized (credentialsLocker) {
                if (credentialsProvider == null) {
                    credentialsProvider = createCredentialsProvider();
                }
            }
        }
        return credentialsProvider;
    }

    protected abstract UserCredentialsProvider createCredentialsProvider();

    @Override
    public AppPrefsProvider getAppPrefsProvider() {
        return appPrefsProvider;
    }

    @Override
    public ConfigCache getConfigCache() {
        return configCache;
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public void setConfig(Config config) {
        this.config = config;
    }

    @Override
    public void setFontsProvider(FontsProvider fontsProvider) {
        this.fontsProvider = fontsProvider;
    }

    @Override
    public void setLocalizationsProvider(LocalizationProvider localizationProvider) {
        this.localizationProvider = localizationProvider;
    }

    @Override
    public void setAppPrefsProvider(AppPrefsProvider appPrefsProvider) {
        this.appPrefsProvider = appPrefsProvider;
    }

    @Override
    public void setConfigCache(ConfigCache configCache) {
        this.configCache = configCache;
    }

    @Override
    public AppLoadRequest getAppLoadRequest() {
        return loadRequest;
    }

    @Override
    public AppRestarter getAppRestarter() {
        // A new instance on every call; nothing is cached.
        return new AppRestarter();
    }

    public void setAppInfo(T appInfo) {
        this.appInfo = appInfo;
    }

    @Override
    public T getAppInfo() {
        return appInfo;
    }
}
