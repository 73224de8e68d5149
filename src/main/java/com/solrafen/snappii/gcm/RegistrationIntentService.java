/*
 * Fetches a GCM registration token for a sender and reports it to the configured request-processor
 * server. Once the server accepts the token, it is kept in local preferences. Callers go through
 * start(), which packs senderId, appGuid and pushChannel as intent extras; onHandleIntent reads
 * them back on the service's worker thread. There the blocking token fetch runs first, then
 * sendRegistrationToServer posts a form asynchronously through OkHttp. An exception during the
 * fetch or request setup, or a network failure on the post, leads to unregister(), which deletes
 * the sender's token on its own thread.
 */
package com.solrafen.snappii.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getName();

    /**
     * TAG becomes the name IntentService gives its worker thread.
     */
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.d("GCM start registration");

        Bundle bundle = intent.getExtras();
        // A missing extras bundle or missing key yields null strings and channel 0, so the check
        // below rejects intents not built by start().
        final String senderId = (bundle != null) ? bundle.getString("senderId", null) : null;
        final String appGuid = (bundle != null) ? bundle.getString("appGuid", null) : null;
        final int pushChannel = (bundle != null) ? bundle.getInt("pushChannel", 0) : 0;

        // StringUtils.isEmpty is true for both null and "", so either value missing ends the work
        // before any network call.
        if (StringUtils.isEmpty(senderId) || StringUtils.isEmpty(appGuid)) {
            Timber.e("Unable to register for GCM without senderId or appGuid");
            return;
        }

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            Timber.v("InstanceID: " + instanceID.getId());
            // getToken does blocking network I/O, which is allowed here because onHandleIntent
            // runs off the main thread. The "GCM" scope must match the one unregister passes to
            // deleteToken.
            final String token = instanceID.getToken(senderId, "GCM", null);

            Timber.i(String.format("SenderId: %s, GCM Registration Token: %s", senderId, token));

            sendRegistrationToServer(token, appGuid, senderId, pushChannel, "GCM");
        } catch (final Exception e) {
            Timber.e(e, "Failed to complete token refresh");
            // Reached for failures in the token fetch and in the synchronous part of
            // sendRegistrationToServer, such as building the request.
            unregister(this, senderId);
        }
    }

    /**
     * Builds the registration form and enqueues the POST, then returns at once. The outcome is
     * handled later in the OkHttp callback, on an OkHttp thread, possibly after this service has
     * stopped.
     */
    private void sendRegistrationToServer(final String token, String appGuid, final String senderId, int channel, String tokenEmittingSystem) {

        Config config = SnappiiApplication.getConfig();
        // Without a config nothing is sent, no token is stored, and the token is not deleted
        // either.
        if (config == null) {
            Timber.e("Config is null. Goodbye");
            return;
        }

        String deviceId = Utils.getDeviceId();

        String processorUrlString = config.getRequestProcessorUrl();
        String appId = getPackageName();

        Timber.i("On register notification (new API): appId=" + appId + ", deviceId=" + deviceId);

        // The channel travels as a decimal string, so pushChannel 3 becomes deviceTokenType=3.
        final FormBody formBody = new FormBody.Builder()
                .add("cmd", "registerForNotification")
                .add("appId", appId)
                .add("deviceId", deviceId)
                .add("deviceToken", token)
                .add("platform", Integer.toString(2))
                .add("appGUID", appGuid)
                .add("tokenEmittingSystem", tokenEmittingSystem)
                .add("deviceTokenType", String.valueOf(channel))
                .build();

        // HttpUrl.parse returns null for a malformed URL. Request.Builder.url then throws, and the
        // exception reaches the catch in onHandleIntent.
        final HttpUrl requestProcessorUrl = HttpUrl.parse(processorUrlString);

        final OkHttpClient client = HttpClientFactory.createHttpClient();
        Request request = new Request.Builder()
                .post(formBody)
                .url(requestProcessorUrl)
                .build();

        // The same timestamp starts the request log line and the failure log line, so the two can
        // be matched.
        final long startTime = System.currentTimeMillis();
        Timber.d("--> " + startTime + formBodyToString(formBody));

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call request, IOException e) {
                Timber.e(e, "<-- " + startTime + " " + e.getMessage());
                // Only transport failures (IOException) end up here. An HTTP error status arrives
                // in onResponse instead.
                unregister(RegistrationIntentService.this, senderId);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 2xx status saves the token as registration_id in the "appconfig"
                // preferences. Other statuses leave the stored value unchanged and keep the token.
                if (response.isSuccessful()) {
                    SharedPreferences sp = PreferenceManager.getSharedPreferences("appconfig");
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("registration_id", token);
                    editor.apply();
                }
                // The body is closed for every status so the connection is released.
                response.body().close();
            }
        });
    }

    /**
     * Static, so it can be called with any Context. deleteToken blocks on network I/O, so it runs
     * on a new thread, and its failures are only logged.
     */
    public static void unregister(final Context context, final String senderId) {
        Timber.d("Unregister notifications from " + senderId);
        final InstanceID instanceID = InstanceID.getInstance(context);

        final  Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    instanceID.deleteToken(senderId, "GCM");
                } catch (Exception bug) {
                    Timber.e(bug);
                }
            }
        });
        t.start();
    }

    /**
     * Entry point for callers: the extra keys written here are the ones onHandleIntent reads.
     */
    public static void start(Context context, String senderId, String appGuid, int pushChannel) {
        Intent intent = new Intent(context, RegistrationIntentService.class);
        intent.putExtra("senderId", senderId);
        intent.putExtra("appGuid", appGuid);
        intent.putExtra("pushChannel", pushChannel);
        context.startService(intent);
    }

    /**
     * Joins the already-encoded name/value pairs with "&", giving for example
     * "cmd=registerForNotification&appId=…", for the request log line only.
     */
    private String formBodyToString(FormBody formBody) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < formBody.size(); i++) {
            sb.append(i > 0 ? "&" : "").append(formBody.encodedName(i)).append("=").append(formBody.encodedValue(i));
        }
        return sb.toString();
    }
}
