/*
 * Sends one HTTP POST on a background thread and turns the outcome into a SyncCallResult. The body
 * is built from the request params, the request is tagged with an X-Request-Id header, and the
 * reply is sorted: status 200 goes through the ApiResponseHandler into validResponse, any other
 * status is parsed into a SnappiiApiException, and failures become a NetworkException. When a
 * handler was passed, onPostExecute gives it the response text or the exception on the UI thread.
 */
package com.solrafen.snappii.network;

import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

class PostRequest extends AsyncTask<Void, Void, SyncCallResult> {

    private static final MediaType BINARY_DATA_TYPE = MediaType.parse("application/octet-stream");

    private final AsyncHandler<String> handler;
    private final OkHttpClient client;
    private final String uri;
    private final RequestParams params;
    /**
     * True only when a handler was given; without one, onPostExecute reports nothing and the
     * result is just what doInBackground returns.
     */
    private final boolean isAsync;
    private ApiResponseHandler responseHandler;
    /**
     * Overwritten by whichever process method runs last; processError falls through to
     * processException when parsing fails.
     */
    private SyncCallResult callResult = null;
    private final String requestId;

    public PostRequest(OkHttpClient client, String requestId, String uri, RequestParams params,
                       ApiResponseHandler responseHandler, AsyncHandler<String> handler) {
        this.responseHandler = responseHandler;
        this.requestId = requestId;
        this.handler = handler;
        this.client = client;
        this.uri = uri;
        this.params = params;
        this.isAsync = handler != null;
    }

    /**
     * Returns null when the platform knows no MIME type for the extension.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * A file with no known extension, such as one named data, is sent as application/octet-stream.
     */
    private String getContentTypeFromFile(File file) {
        String mimeType = getMimeType(file.getName());
        if (StringUtils.isBlank(mimeType)) {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }

    /**
     * Any exception while sending or reading, including one thrown by the response handler, is
     * recorded with status 0 and the text Network error instead of escaping the task.
     */
    @Override
    protected SyncCallResult doInBackground(final Void... none) {
        RequestBody body = makeRequestBody();

        Request httpRequest = new Request.Builder()
                .post(body)
                .addHeader("X-Request-Id", requestId)
                .url(uri)
                .build();

        String requestString = httpRequest.toString();
        Timber.d(requestString);
        // The response is closed on every path, also when reading its body fails.
        try (Response response = client.newCall(httpRequest).execute()) {
            int httpStatusCode = response.code();
            // Only 200 counts as success, so a 201 or 204 reply takes the error path and is parsed
            // as an API error.
            if(httpStatusCode != HttpURLConnection.HTTP_OK) {
                ResponseBody responseBody = response.body();
                String responseString = responseBody.string();
                responseBody.close();
                processError(httpStatusCode, responseString);
            } else {
                ResponseBody responseBody = response.body();
                String responseString = responseHandler.handleToString(responseBody.charStream());
                responseBody.close();
                processSuccess(httpStatusCode, responseString);
            }
        } catch (Exception e) {
            processException(0, "Network error", e);
        }

        return callResult;
    }

    private void processSuccess(int httpStatusCode, String responseString) {
        try {
            callResult = new SyncCallResult();
            callResult.validResponse = responseString;
        } catch (Exception e) {
            callResult = new SyncCallResult();
            String message = StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : "Unknown error";
            callResult.exception = new NetworkException(message, httpStatusCode);
        }
    }

    /**
     * If the error body cannot be turned into a SnappiiApiException, the raw text and HTTP status
     * are kept in a NetworkException instead.
     */
    private void processError(int httpStatusCode, String responseString) {
        try {
            SnappiiApiException exception = SnappiiApiExceptionHelper.fromResponse(responseString, httpStatusCode);
            callResult = new SyncCallResult();
            callResult.errorCode = exception.getSnappiiCode();
            callResult.errorMessage = exception.getMessage();
            callResult.exception = exception;
        } catch (Exception ex) {
            processException(httpStatusCode, responseString, ex);
        }
    }

    /**
     * errorCode holds the HTTP status, 0 when no response arrived, and errorMessage the raw body
     * or fallback text.
     */
    private void processException(int httpStatusCode, String responseString, Exception ex) {
        NetworkException exception = new NetworkException(responseString, ex, httpStatusCode);
        callResult = new SyncCallResult();
        callResult.errorCode = httpStatusCode;
        callResult.errorMessage = responseString;
        callResult.exception = exception;
    }

    /**
     * Fills a URL-encoded form and a multipart form side by side, then uses multipart if any value
     * was a File or InputStream, otherwise the plain form. Entries with a blank key or null value
     * are skipped and logged.
     */
    private RequestBody makeRequestBody() {
        FormBody.Builder formEncodingBuilder = new FormBody.Builder();
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        boolean isMultipart = false;
        for (Map.Entry<String, Object> stringObjectEntry : params.getParams().entrySet()) {
            String key = stringObjectEntry.getKey();
            Object value = stringObjectEntry.getValue();
            if (StringUtils.isNotBlank(key) && value != null) {
                if (value instanceof File) {
                    isMultipart = true;
                    File file = (File) value;
                    String contentType = getContentTypeFromFile(file);
                    MediaType mediaType = MediaType.parse(contentType);
                    multipartBuilder.addFormDataPart(key, file.getName(), RequestBody.create(mediaType, file));
                    // After the file part, a text part under the same key with the key as its
                    // value is added; for key photo the body carries both the file and
                    // photo=photo.
                    multipartBuilder.addFormDataPart(key, key);
                } else if (value instanceof InputStream) {
                    isMultipart = true;
                    // The key doubles as the file name, and the part is typed
                    // application/octet-stream.
                    multipartBuilder.addFormDataPart(key, key, new InputStreamRequestBody((InputStream) value));
                } else {
                    // Plain values go into both builders because whether the body is multipart is
                    // only known after the loop; each is sent as its toString text.
                    multipartBuilder.addFormDataPart(key, value.toString());
                    formEncodingBuilder.add(key, value.toString());
                }
            } else {
                Timber.e("NULL in key name: " + params.toString());
            }
        }
        RequestBody body;
        if (isMultipart) {
            body = multipartBuilder.build();
        } else {
            body = formEncodingBuilder.build();
        }
        return body;
    }

    @Override
    protected void onPostExecute(SyncCallResult syncCallResult) {
        super.onPostExecute(syncCallResult);
        if(isAsync){
            if (!syncCallResult.hasError()) {
                handler.onSuccess(syncCallResult.validResponse);
            } else {
                handler.onError(syncCallResult.exception);
            }
        }
    }

    /**
     * Sends a stream of unknown length as the body. Copying consumes the stream, so the body can
     * be written only once, and closing the stream is left to whoever supplied it.
     */
    private static class InputStreamRequestBody extends RequestBody {

        private InputStream inputStream;

        public InputStreamRequestBody(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public MediaType contentType() {
            return BINARY_DATA_TYPE;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            IOUtils.copy(inputStream, sink.outputStream());
        }
    }
}
