/*
 * Supplies the services of an app that is loaded from its server. The action bar presenter and the
 * exit behaviour are created once and shared, the processor URL provider is a shared singleton,
 * and notification support is built new on each call. setConfig records the id of the user whom
 * the config was given for, read from the credentials provider, and shouldReloadAfterLoginChange
 * compares a new login against that id. The credentials provider is keyed by the app id, which
 * comes from the load request and not from the config.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;

import com.solrafen.snappii.application.AbstractAppModule;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.application.ExitAppBehaviour;
import com.solrafen.snappii.application.NotificationSupport;
import com.solrafen.snappii.application.UserCredentialsProvider;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;

/**
 * An app loaded from its server.
 */
public class LiveAppModule extends AbstractAppModule<LiveAppInfo> {

    private final ActionBarPresenter actionBarPresenter = new ActionBarPresenter();
    private final ExitAppBehaviour exitBehaviour = new ExitAppBehaviour();
    /**
     * The user whom the server gave the config for.
     */
    private int configUserId;

    public LiveAppModule(Context applicationContext, NewSnappiiRequestor requestor, AppLoadRequest loadRequest) {
        super(applicationContext, requestor, loadRequest);
    }

    @Override
    public void setConfig(Config config) {
        super.setConfig(config);
        // This runs after super.setConfig, so the stored id is the user logged in when this config
        // arrived.
        configUserId = getUserCredentialsProvider().getUserInfo().getID();
    }

    /**
     * The server gives each user a config of their own, so another user needs the app loaded again.
     */
    @Override
    public boolean shouldReloadAfterLoginChange(UserLoginInfo loginInfo) {
        // For example, a config loaded while user 7 was stored gives configUserId 7: a later login
        // as 7 keeps the app, while a login as 9 reloads it. Before setConfig runs, configUserId
        // is 0.
        return loginInfo.getID() != configUserId;
    }

    @Override
    public ActionBarPresenter getActionBarPresenter() {
        return actionBarPresenter;
    }

    @Override
    public ExitAppBehaviour getExitBehaviour() {
        return exitBehaviour;
    }

    @Override
    public long getAppId() {
        // The id is read from the load request, so it does not depend on a config having been set.
        return getAppLoadRequest().getAppId();
    }

    @Override
    public DefaultProcessorUrlProvider getProcessorUrlProvider() {
        return DefaultProcessorUrlProvider.getInstance();
    }

    @Override
    public NotificationSupport getNotificationSupport() {
        // Unlike the presenter and exit behaviour fields, this is a new instance on every call.
        return new LiveNotificationSupport();
    }

    @Override
    protected UserCredentialsProvider createCredentialsProvider() {
        // The preferences are named after the app id, so each app keeps its own logged-in user.
        return new LiveUserCredentialsProvider(getApplicationContext(), getAppId());
    }
}
