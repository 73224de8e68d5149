package com.solrafen.snappii.application.live;

import android.content.Context;

import com.solrafen.snappii.application.AbstractAppModule;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.application.NotificationSupport;
import com.solrafen.snappii.application.UserCredentialsProvider;
import com.solrafen.snappii.network.NewSnappiiRequestor;

/**
 * An app loaded from its server.
 */
public class LiveAppModule extends AbstractAppModule<LiveAppInfo> {

    public LiveAppModule(Context applicationContext, NewSnappiiRequestor requestor, AppLoadRequest loadRequest) {
        super(applicationContext, requestor, loadRequest);
    }

    @Override
    public long getAppId() {
        return getAppLoadRequest().getAppId();
    }

    @Override
    public DefaultProcessorUrlProvider getProcessorUrlProvider() {
        return DefaultProcessorUrlProvider.getInstance();
    }

    @Override
    public NotificationSupport getNotificationSupport() {
        return new LiveNotificationSupport();
    }

    @Override
    protected UserCredentialsProvider createCredentialsProvider() {
        return new LiveUserCredentialsProvider(getApplicationContext(), getAppId());
    }
}
