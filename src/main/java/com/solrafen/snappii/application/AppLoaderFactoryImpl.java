/*
 * Builds the loader for a load request, always the live kind, with a module made from the
 * application context, the requestor and the request.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.solrafen.snappii.application.live.LiveAppLoader;
import com.solrafen.snappii.application.live.LiveAppModule;
import com.solrafen.snappii.network.NewSnappiiRequestor;

/**
 * Makes the loader of an app from its server.
 */
public class AppLoaderFactoryImpl {
    public AppLoader create(Context context, NewSnappiiRequestor requestor, AppLoadRequest request) {
        return new LiveAppLoader(new LiveAppModule(context.getApplicationContext(), requestor, request));
    }
}
