package com.solrafen.snappii.network;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.Background;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.DataSourceCustomCommandResult;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.network.commands.CustomListOperationCommand;
import com.solrafen.snappii.network.commands.GetAppInfoCommand;
import com.solrafen.snappii.network.commands.GetTaxAndShippingCommand;
import com.solrafen.snappii.network.commands.ILogoutCommand;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.exceptions.SnappiiClientException;
import com.solrafen.snappii.network.responses.AppInfoResponse;
import com.solrafen.snappii.network.responses.ResultResponse;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.network.transferobjects.StartOAuthResponse;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDataUploadValue;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The app's calls to its server: typed commands go through SnappiiApiClient, plain requests
 * through PostRequest.
 */
public class NewSnappiiRequestor {
    private static final NewSnappiiRequestor SHARED_INSTANCE = new NewSnappiiRequestor(HttpClientFactory.createHttpClient());

    private final OkHttpClient client;
    private final Gson gson = new Gson();

    public NewSnappiiRequestor(OkHttpClient client) {
        this.client = client;
    }

    /**
     * A requestor with a client of its own, for a screen that ends its calls with destroy().
     */
    public NewSnappiiRequestor() {
        this(HttpClientFactory.createHttpClient());
    }

    /**
     * Cancels this requestor's calls in progress and closes its idle connections.
     */
    public void destroy() {
        client.dispatcher().cancelAll();
        client.connectionPool().evictAll();
    }

    public static NewSnappiiRequestor getSharedInstance() {
        return SHARED_INSTANCE;
    }

    /**
     * The server's answer, {"info": {..., "isActive": bool}}, as JSON. Blocks on the network.
     */
    public String getAppInfo(GetAppInfoCommand command) throws SnappiiApiException, IOException, NetworkException {
        try {
            AppInfoResponse response = SnappiiApiClient.getInstance().executeSync(command);
            return gson.toJson(response);
        } catch (SnappiiApiException | NetworkException e) {
            throw e;
        } catch (SnappiiClientException e) {
            throw new IOException(e);
        }
    }

    /**
     * Asks the server where the user signs in with the data source's OAuth provider. Blocks on
     * the network.
     */
    public StartOAuthResponse startOAuth(Integer dataSourceId, Integer consumerId) throws IOException {
        RequestParams params = new RequestParams()
                .put("command", "startOAuth")
                .put("dataSourceId", dataSourceId)
                .put("consumerId", consumerId)
                .put("userId", SnappiiApplication.getInstance().getUserInfo().getID())
                .put("deviceId", Utils.getDeviceId());
        try {
            return gson.fromJson(execute(params), StartOAuthResponse.class);
        } catch (SnappiiClientException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Sends the user's actions, joined with commas, to the server. Blocks on the network.
     */
    public void postActions(String actions, int userId) throws IOException {
        RequestParams params = new RequestParams()
                .put("command", "postActions")
                .put("appId", SnappiiApplication.getInstance().getAppModule().getAppId())
                .put("userId", userId)
                .put("deviceId", Utils.getDeviceId())
                .put("actions", actions);
        try {
            execute(params);
        } catch (SnappiiClientException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * The server's tax and shipping for a payment, or why it has none. Blocks on the network.
     */
    public SyncCallResult getTaxAndShippingAmount(GetTaxAndShippingCommand command) {
        RequestParams params = new RequestParams();
        for (Map.Entry<String, Object> param : command.getParams().entrySet()) {
            params.put(param.getKey(), param.getValue());
        }
        return post(params);
    }

    /**
     * Checks a user's e-mail and password with the server in the background; the handler gets the
     * user on the main thread.
     */
    public void login(String email, String password, AsyncHandler<UserLoginInfo> handler) {
        RequestParams params = new RequestParams()
                .put("command", "login")
                .put("appId", SnappiiApplication.getInstance().getAppModule().getAppId())
                .put("email", email)
                .put("password", password)
                .put("deviceId", Utils.getDeviceId());
        inBackground(params, "user", UserLoginInfo.class, handler);
    }

    /**
     * Registers a new user of the app with the server in the background; the handler gets the
     * user, who is then known to the server, on the main thread.
     */
    public void signup(String email, String name, String password, AsyncHandler<UserLoginInfo> handler) {
        RequestParams params = new RequestParams()
                .put("command", "signup")
                .put("appId", SnappiiApplication.getInstance().getAppModule().getAppId())
                .put("email", email)
                .put("name", name)
                .put("password", password)
                .put("deviceId", Utils.getDeviceId());
        inBackground(params, "user", UserLoginInfo.class, handler);
    }

    /**
     * Asks the server in the background to send a new password to the user with this e-mail; the
     * handler gets the server's answer on the main thread.
     */
    public void restorePassword(String email, AsyncHandler<String> handler) {
        RequestParams params = new RequestParams()
                .put("command", "restorePassword")
                .put("appId", SnappiiApplication.getInstance().getAppModule().getAppId())
                .put("email", email)
                .put("deviceId", Utils.getDeviceId());
        inBackground(params, "result", String.class, handler);
    }

    /**
     * Deletes the logged-in user's account on the server, and returns the server's answer. Blocks
     * on the network.
     */
    public String removeUser() throws SnappiiClientException {
        return execute(new RequestParams()
                .put("command", "removeUser")
                .put("appId", SnappiiApplication.getInstance().getAppModule().getAppId())
                .put("userId", SnappiiApplication.getInstance().getUserInfo().getID())
                .put("deviceId", Utils.getDeviceId()));
    }

    /**
     * Posts a question to the app's community in the background; the handler gets the kept question
     * on the main thread.
     */
    public void addQuestion(String text, AsyncHandler<CommunityQuestion> handler) {
        RequestParams params = communityParams("addQuestion").put("text", text);
        inBackground(params, "question", CommunityQuestion.class, handler);
    }

    /**
     * Posts a response to a question in the background; the handler gets the kept response on the
     * main thread.
     */
    public void addResponse(int questionId, String text, AsyncHandler<CommunityResponse> handler) {
        RequestParams params = communityParams("addResponse").put("questionId", questionId).put("text", text);
        inBackground(params, "response", CommunityResponse.class, handler);
    }

    /**
     * Posts a review of a business, and returns the server's answer. Blocks on the network.
     */
    public String addReview(int userId, float rating, String text, String businessName, double latitude, double longitude)
            throws SnappiiClientException {
        return execute(communityParams("addReview").put("userId", userId).put("rating", rating).put("text", text)
                .put("businessName", businessName).put("latitude", latitude).put("longitude", longitude));
    }

    private RequestParams communityParams(String command) {
        return new RequestParams()
                .put("command", command)
                .put("appId", SnappiiApplication.getInstance().getAppModule().getAppId())
                .put("userId", SnappiiApplication.getInstance().getUserInfo().getID())
                .put("deviceId", Utils.getDeviceId());
    }

    /**
     * Runs the request on an io thread; the handler gets the answer's member of this name, read as
     * the type, or the failure, on the main thread.
     */
    private <T> void inBackground(final RequestParams params, final String member, final Class<T> type, AsyncHandler<T> handler) {
        Background.run(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return gson.fromJson(JsonParser.parseString(execute(params)).getAsJsonObject().get(member), type);
            }
        }, handler);
    }

    /**
     * The user as the server's commands take it: id, name, e-mail, type and company.
     */
    public static JSONObject getUserInfo(UserLoginInfo userInfo) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", userInfo.getID());
            json.put("name", userInfo.getName());
            json.put("email", userInfo.getEmail());
            json.put("userType", userInfo.getUserType());
            json.put("company", userInfo.getCompany());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Runs a custom operation on a data source's list; a refusal of the server is the result's
     * error, a failure to reach it an IOException. Blocks on the network.
     */
    public DataSourceCustomCommandResult executeCustomListOperation(CustomListOperationCommand command) throws IOException {
        DataSourceCustomCommandResult result = new DataSourceCustomCommandResult();
        try {
            SnappiiApiClient.getInstance().executeSync(command);
            result.setSuccess(true);
        } catch (SnappiiApiException e) {
            result.setError(e.getSnappiiCode(), e.getMessage());
        } catch (SnappiiClientException e) {
            throw new IOException(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Uploads a file to the server's upload address (beside the server address) and returns where
     * the server keeps it. The listener, if any, is told the bytes sent. Blocks on the network.
     */
    public String uploadFile(File file, final UploadProgressListener listener) throws IOException {
        String mimeType = PostRequest.getMimeType(file.getName());
        final RequestBody content = RequestBody.create(MediaType.parse(mimeType != null ? mimeType : "application/octet-stream"), file);
        RequestBody counted = new RequestBody() {
            @Override
            public MediaType contentType() {
                return content.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return content.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
                    private long sent;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        sent += byteCount;
                        if (listener != null) {
                            listener.uploadProgressChanged(sent, total);
                        }
                    }
                });
                content.writeTo(countingSink);
                countingSink.flush();
            }
        };
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), counted)
                .build();
        HttpUrl url = HttpUrl.get(SnappiiApplication.getInstance().getProcessorUrl()).resolve("upload");
        Request request = new Request.Builder().url(url).post(body).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Upload of " + file.getName() + " refused: " + response.code());
            }
            return JsonParser.parseString(response.body().string()).getAsJsonObject().get("result").getAsString();
        }
    }

    /**
     * Sends a file of rows (the value's picked file) to the server, which adds its rows to the data
     * source, in the background; the handler gets the server's answer, or its refusal (a
     * SnappiiApiException whose code says why), on the main thread.
     */
    public void uploadDataToDatasource(final SDataUploadValue value, final int dataSourceId, AsyncHandler<String> handler) {
        Background.run(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String fileUrl = uploadFile(new File(value.getLoadedPath()), null);
                return execute(new RequestParams()
                        .put("command", "uploadDataToDatasource")
                        .put("appId", SnappiiApplication.getConfig().getAppId())
                        .put("dataSourceId", dataSourceId)
                        .put("userId", SnappiiApplication.getInstance().getUserInfo().getID())
                        .put("deviceId", Utils.getDeviceId())
                        .put("documentType", value.getDocumentType().name())
                        .put("fileUrl", fileUrl));
            }
        }, handler);
    }

    /**
     * Asks the server for a report of a submitted form, made from its values by control id.
     * Blocks on the network.
     */
    public SharedReport shareReport(String formId, Map<String, String> values) throws SnappiiClientException {
        RequestParams params = new RequestParams()
                .put("command", "shareReport")
                .put("appId", SnappiiApplication.getInstance().getAppModule().getAppId())
                .put("userId", SnappiiApplication.getInstance().getUserInfo().getID())
                .put("deviceId", Utils.getDeviceId())
                .put("formId", formId)
                .put("values", gson.toJson(values));
        return gson.fromJson(JsonParser.parseString(execute(params)).getAsJsonObject().get("report"), SharedReport.class);
    }

    /**
     * Sends the logout in the background; the handler, if any, gets the server's answer.
     */
    public void doLogout(ILogoutCommand command, final AsyncHandler<String> handler) throws IOException {
        SnappiiApiClient.getInstance().execute(command)
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<ResultResponse>() {
                    @Override
                    public void call(ResultResponse response) {
                        if (handler != null) {
                            handler.onSuccess(response.getData());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (handler != null) {
                            handler.onError(throwable instanceof Exception
                                    ? (Exception) throwable : new RuntimeException(throwable));
                        }
                    }
                });
    }

    /**
     * Posts plain form fields to the server address and returns its answer. Blocks on the network.
     */
    public String execute(RequestParams params) throws SnappiiClientException {
        SyncCallResult result = post(params);
        if (result.hasError()) {
            throw (SnappiiClientException) result.exception;
        }
        return result.validResponse;
    }

    /**
     * Posts plain form fields to the server address; the answer, or why there is none. Blocks on
     * the network.
     */
    private SyncCallResult post(RequestParams params) {
        PostRequest request = new PostRequest(client, UUID.randomUUID().toString(),
                SnappiiApplication.getInstance().getProcessorUrl(), params, ApiResponseHandler.bypass(), null);
        try {
            return request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } catch (InterruptedException | ExecutionException e) {
            SyncCallResult result = new SyncCallResult();
            result.errorMessage = e.getMessage();
            result.exception = new NetworkException("Request interrupted", e, 0);
            return result;
        }
    }
}
