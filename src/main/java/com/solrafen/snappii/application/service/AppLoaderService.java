/*
 * Loads an app in the background when the service is started with a load request, and reports the
 * outcome on the default EventBus. onCreate starts one worker thread, and its handler receives
 * each request that onStartCommand accepts, so loads run one at a time, in arrival order, off the
 * main thread. On the worker, doLoad builds an AppLoader, runs init, prepareLoading and load(true)
 * in that order, then posts a sticky AppLoadedMessage, or a sticky AppLoadError if any step
 * throws. The static startService and stopService helpers build the explicit intent that callers
 * use.
 */
package com.solrafen.snappii.application.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.application.AppLoaderFactoryImpl;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class AppLoaderService extends Service {
    private static final String TAG = AppLoaderService.class.getSimpleName();

    /**
     * Handler that receives messages from the thread
     */
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only CMD_LOAD_APP does work; any other what value is logged and dropped.
            if (msg.what == CMD_LOAD_APP) {
                doLoad((AppLoadRequest) msg.obj);
            } else {
                Timber.e("Unknown command: " + msg.what);
            }
        }
    }

    /**
     * Message code that marks a load request; handleMessage matches on it.
     */
    private static final int CMD_LOAD_APP = 100;

    /**
     * Kept so onDestroy can quit the worker thread's loop; serviceHandler posts to this same
     * looper.
     */
    private Looper handlerThreadLooper;
    private ServiceHandler serviceHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread handlerThread = new HandlerThread(TAG + "_Worker");
        handlerThread.start();
        // getLooper waits until the started thread has prepared its looper, so start must come
        // before it.
        handlerThreadLooper = handlerThread.getLooper();
        serviceHandler = new ServiceHandler(handlerThreadLooper);
        Timber.i("Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.
                cancelNotification(this, 982375102);
        Timber.i("Service started");
        readFlags(flags);
        // There are three outcomes: a null intent, an intent carrying an AppLoadRequest, which is
        // queued, or an intent without one. Only the middle case does work; the others only log.
        if (intent == null) {
            // no message
            Timber.i("Service started with null intent. Stop.");
            // do nothing
        } else if (AppLoadRequest.hasResult(intent)) {
            // if has message
            AppLoadRequest loadRequest = AppLoadRequest.extractResult(intent);
            Timber.i("Load app request: " + loadRequest);
            // obtainMessage binds the message to serviceHandler, so sendMessage hands the request
            // to the worker thread rather than running it here.
            Message msg = serviceHandler.obtainMessage();
            msg.what = CMD_LOAD_APP;
            msg.arg1 = startId;
            msg.obj = loadRequest;
            serviceHandler.sendMessage(msg);
        } else {
            // if not have message
            Timber.i("Service started with empty intent. Stop.");
        }

        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // the process is killed; only pending start intents bring it back.
        return Service.START_NOT_STICKY;
    }

    private void doLoad(AppLoadRequest loadRequest) {
        Timber.i("Service run");
        AppLoader appLoader =
                new AppLoaderFactoryImpl().create(getApplicationContext(), NewSnappiiRequestor.getSharedInstance(),
                        loadRequest);
        // The steps must run in this order. An exception from any of them, including load, skips
        // fireAppLoaded and goes to fireLoadError.
        try {
            appLoader.init();
            appLoader.prepareLoading();
            startLoading(appLoader, true);
        } catch (Exception e) {
            fireLoadError(appLoader, e);
        }
        Timber.i("doLoad finish");
    }

    /**
     * Only logs whether this start carried the redelivery or the retry bit; it changes no state.
     */
    void readFlags(int flags) {
        if ((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY) {
            Timber.d("START_FLAG_REDELIVERY");
        }
        if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY) {
            Timber.d("START_FLAG_RETRY");
        }
    }

    private void startLoading(AppLoader appLoader, boolean useRemoteProviders) throws Exception {
        appLoader.load(useRemoteProviders);
        fireAppLoaded(appLoader.getAppModule());
    }

    @Override
    public void onDestroy() {
        // Drops queued load requests that have not started yet, before the looper is stopped, so
        // they never run.
        serviceHandler.removeCallbacksAndMessages(null);
        handlerThreadLooper.quit();
        Timber.i("Service destroyed");

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    private void fireLoadError(AppLoader appLoader, Exception e) {
        Timber.e(e);
        // Sticky posting keeps the last event of this type for subscribers that register later.
        EventBus.getDefault().postSticky(new BusMessages.AppLoadError(appLoader.getAppModule(), appLoader.getAppModule()
                .getAppLoadRequest(), e));
    }

    private void fireAppLoaded(SnappiiAppModule appModule) {
        EventBus.getDefault().postSticky(new BusMessages.AppLoadedMessage(appModule));
    }

    public static void startService(Activity activity, AppLoadRequest request) {
        // The request travels as an extra that onStartCommand reads back through
        // AppLoadRequest.hasResult and extractResult.
        Intent service = new Intent(activity.getApplicationContext(), AppLoaderService.class);
        AppLoadRequest.putExtra(service, request);
        activity.startService(service);
    }

    public static void stopService(Activity activity) {
        Intent service = new Intent(activity.getApplicationContext(), AppLoaderService.class);
        activity.stopService(service);
    }
}
