/*
 * Runs a GET on a background thread with AsyncTask and reports the body text to an AsyncHandler on
 * the main thread. doInBackground builds the URL, runs the call and stores any exception in a
 * field. onPostExecute then reads that field, so the exception passes between threads through the
 * AsyncTask hand-off.
 */
package com.solrafen.snappii.network;

import android.os.AsyncTask;

import com.solrafen.snappii.interfaces.AsyncHandler;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import timber.log.Timber;

class GetRequest extends AsyncTask<Void, Void, String> {
    private final AsyncHandler<String> handler;
    private final OkHttpClient client;
    private final String uri;
    private final RequestParams params;
    private Exception exception;

    public GetRequest(OkHttpClient client, String uri, RequestParams params, AsyncHandler<String> handler) {
        this.handler = handler;
        this.client = client;
        this.uri = uri;
        this.params = params;
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = null;
        String url = this.uri;
        if (this.params != null) {
            String paramsString = this.params.toString();
            url += url.indexOf('?') != -1 ? '&' : '?';
            url += paramsString;
        }
        Request request = new Request.Builder().url(url).build();
        Timber.d("GET: " + url);
        try {
            Response response = client.newCall(request).execute();
            ResponseBody body = response.body();
            // The status code is not examined, so any response, error statuses included, yields
            // its body as the result.
            result = body.string();
            body.close();
        } catch (Exception e) {
            Timber.e(e);
            exception = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(String response) {
        // A null handler reports nothing. So does a null body with no stored exception.
        if (response != null && handler != null) {
            handler.onSuccess(response);
        } else {
            if (exception != null && handler != null) {
                handler.onError(exception);
            }
        }
    }


}
