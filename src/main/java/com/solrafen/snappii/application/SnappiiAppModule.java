package com.solrafen.snappii.application;

import android.content.Context;

import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;

/**
 * What one loaded app is made of: its config and the providers of its server, user, prefs, fonts
 * and texts.
 */
public interface SnappiiAppModule<T extends AppInfo> {
    Context getApplicationContext();

    long getAppId();

    NewSnappiiRequestor getRequestor();

    DefaultProcessorUrlProvider getProcessorUrlProvider();

    UserCredentialsProvider getUserCredentialsProvider();

    FontsProvider getFontsProvider();

    void setFontsProvider(FontsProvider fontsProvider);

    void setLocalizationsProvider(LocalizationProvider localizationProvider);

    AppPrefsProvider getAppPrefsProvider();

    void setAppPrefsProvider(AppPrefsProvider appPrefsProvider);

    ConfigCache getConfigCache();

    void setConfigCache(ConfigCache configCache);

    Config getConfig();

    void setConfig(Config config);

    AppLoadRequest getAppLoadRequest();

    NotificationSupport getNotificationSupport();

    AppRestarter getAppRestarter();

    /**
     * How the window's toolbar looks and what its menu holds.
     */
    ActionBarPresenter getActionBarPresenter();

    ExitAppBehaviour getExitBehaviour();

    /**
     * Whether the app must be loaded again now that this user (EMPTY_USER after a logout) is logged
     * in, rather than shown again with the config it has.
     */
    boolean shouldReloadAfterLoginChange(UserLoginInfo loginInfo);

    T getAppInfo();
}
