/*
 * Process-wide client that sends ApiRequest commands and returns typed ApiResponse objects.
 * Requests and responses go through an ApiConverter backed by the Gson set up in the constructor.
 * executeSync makes a blocking call with a fresh request id and maps failures to
 * SnappiiClientException subtypes, while execute wraps the same call in a Single that runs only
 * when subscribed.
 */
package com.solrafen.snappii.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solrafen.snappii.json.factories.ArrayListAdapterFactory;
import com.solrafen.snappii.json.factories.SnappiiApiAdapterFactory;
import com.solrafen.snappii.network.commands.ApiRequest;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.ParseResponseException;
import com.solrafen.snappii.network.exceptions.SnappiiClientException;
import com.solrafen.snappii.network.responses.ApiResponse;

import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rx.Single;
import rx.SingleSubscriber;

import timber.log.Timber;

public class SnappiiApiClient {

    private static SnappiiApiClient instance = null;

    /**
     * The shared factory's client is rebuilt with a read timeout of 90000 ms, that is 90 seconds.
     */
    private final OkHttpClient okHttpClient = HttpClientFactory.createHttpClient().newBuilder()
            .readTimeout(90000, TimeUnit.MILLISECONDS)
            .build();

    private final ApiConverter apiConverter;

    /**
     * Created on first use; the second null check inside the lock keeps two threads that both
     * passed the first check from each building a client.
     */
    public static SnappiiApiClient getInstance() {
        if (instance == null) {
            synchronized (SnappiiApiClient.class) {
                if (instance == null) {
                    instance = new SnappiiApiClient();
                }
            }
        }
        return instance;
    }

    private SnappiiApiClient() {
        // Nulls are written into JSON, and dates use a fixed pattern with a literal .0000000
        // fraction before the zone.
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .registerTypeAdapterFactory(new ArrayListAdapterFactory())
                .registerTypeAdapterFactory(new SnappiiApiAdapterFactory())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000Z")
                .create();
        apiConverter = new ApiConverter(gson);
    }

    /**
     * Nothing is sent when the Single is created: each subscription runs executeSync on the
     * subscribing thread and sends its own request.
     */
    public <T extends ApiResponse> Single<T> execute(final ApiRequest<T> apiRequest) {
        return Single.defer(new Callable<Single<T>>() {
            @Override
            public Single<T> call() throws Exception {
                return Single.create(new Single.OnSubscribe<T>() {
                    @Override
                    public void call(SingleSubscriber<? super T> subscriber) {
                        try {
                            T apiResponse = executeSync(apiRequest);
                            subscriber.onSuccess(apiResponse);
                        } catch (Exception e) {
                            subscriber.onError(e);
                        }
                    }
                });

            }
        });
    }

    /**
     * Each call gets a new UUID request id, passed to the converter and used in error logs. Client
     * exceptions are logged and rethrown unchanged; any other failure, such as a timeout, becomes
     * a NetworkException with status 0.
     */
    public <T extends ApiResponse> T executeSync(ApiRequest<T> apiRequest) throws SnappiiClientException {
        String requestId = UUID.randomUUID().toString();
        Call call = createNewCall(apiRequest, requestId);
        try {
            Response response = call.execute();
            return parseResponse(apiRequest, response, requestId);
        } catch (SnappiiClientException ex) {
            Timber.e(ex, "<- " + requestId + "; execute error");
            throw ex;
        } catch (Exception e) {
            Timber.e(e, "<- " + requestId + "; execute error");

            throw new NetworkException("Network exception", e, 0);
        }
    }

    /**
     * Any status but 200 makes the converter build an exception from the body, which is thrown.
     * Other failures while reading or converting become a ParseResponseException naming the
     * expected response type, and the body is closed in every case.
     */
    private <T extends ApiResponse> T parseResponse(ApiRequest<T> apiRequest, Response rawResponse, String requestId) throws SnappiiClientException {
        ResponseBody rawBody = rawResponse.body();
        int code = rawResponse.code();
        try {
            if(code != HttpURLConnection.HTTP_OK) {
                String responseString = rawBody.string();
                throw apiConverter.handleAPIError(responseString, code);
            } else {
                return apiConverter.toResponse(rawBody, apiRequest, requestId);
            }
        } catch (SnappiiClientException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ParseResponseException(apiRequest.getResponseType().getName(), e.getMessage(), e);
        } finally {
            rawBody.close();
        }
    }

    private Call createNewCall(ApiRequest apiRequest, String requestId) {
        Request request = apiConverter.toRequest(apiRequest, requestId);
        return okHttpClient.newCall(request);
    }

}
