/*
 * Converts API calls to and from HTTP. toRequest turns an ApiRequest's endpoint and parameters
 * into a POST with a request id header, sent as either a plain form or a single encrypted form
 * field, and logs the body. toResponse undoes encryption and compression as the request's flags
 * say, then parses JSON into the request's response type. A reader copies every character it
 * reads, so the full response is logged when it closes. handleAPIError turns an error response
 * body into a client exception.
 */
package com.solrafen.snappii.network;

import android.net.Uri;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.solrafen.snappii.network.commands.ApiRequest;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper;
import com.solrafen.snappii.network.exceptions.SnappiiClientException;
import com.solrafen.snappii.network.responses.ApiResponse;
import com.solrafen.snappii.utils.Decompressor;
import com.solrafen.snappii.utils.Encryptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.apache.commons.io.input.ReaderInputStream;

import timber.log.Timber;

class ApiConverter {
    private final Gson gson;

    ApiConverter(Gson gson) {
        this.gson = gson;
    }

    /**
     * The same requestId goes into the header and into both log lines, so a request and its
     * response can be matched in the logs.
     */
    Request toRequest(ApiRequest request, String requestId) {
        String apiEndpoint = request.getApiEndpoint();
        Map<String, Object> params = request.getParams();

        RequestBody requestBody;
        if (request.isEncrypted()) {
            requestBody = makeEncryptedRequestBody(apiEndpoint, params, requestId);
        } else {
            requestBody = makeSimpleRequestBody(params);
        }
        // The body is copied into a separate buffer for logging before the request is built.
        requestToLog(apiEndpoint, requestBody, requestId);

        return new Request.Builder()
                .post(requestBody)
                .addHeader("X-Request-Id", requestId)
                .url(apiEndpoint)
                .build();
    }

    <T extends ApiResponse> T toResponse(ResponseBody body, ApiRequest<T> request, String requestId) throws Exception {
        Class<T> type = request.getResponseType();
        // A text body is read as characters and re-encoded as UTF-8 bytes so the byte-level
        // decryption and decompression can run. 8196 is the buffer size. A compressed body that
        // is not encrypted holds binary data, which is read as it came.
        InputStream stream = request.isCompressed() && !request.isEncrypted() ? body.byteStream()
                : new ReaderInputStream(body.charStream(), Charsets.UTF_8, 8196);
        // Runs after the body has been turned into bytes.
        InputStream inputStream = decryptionAndDecompression(stream, request.isEncrypted(), request.isCompressed());
        // The response text is logged when this reader closes. fromJson closes the JsonReader,
        // which closes this reader in turn.
        Reader reader = new LoggingReader(inputStream, Charsets.UTF_8, requestId);
        return fromJson(reader, type);
    }

    /**
     * Returns the exception without throwing it. If the helper cannot parse the body, a
     * NetworkException keeps the raw body, the cause and the status code.
     */
    Exception handleAPIError(String responseString, int httpStatusCode) {
        SnappiiClientException exception;
        try {
            exception = SnappiiApiExceptionHelper.fromResponse(responseString, httpStatusCode);
        } catch (Exception e) {
            exception = new NetworkException(responseString, e, httpStatusCode);
        }
        return exception;
    }

    private void requestToLog(String apiEndpoint, RequestBody body, String requestId) {
        try {
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            // An IOException while copying the body is only logged and does not stop the request
            // from being built.
            Timber.i("-> " + requestId + "; apiEndpoint: " + apiEndpoint + "; body: " + buffer.readUtf8());
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    /**
     * Encrypted input is base64 text: it is read as UTF-8 characters, base64-decoded and then
     * decrypted. Decryption runs before decompression, so when both flags are set, decompression
     * works on the bytes that decryption yields. Null input returns null.
     */
    private InputStream decryptionAndDecompression(InputStream input, boolean useEncryption, boolean useCompression) throws Exception {
        InputStream stream = input;
        if (input == null) {
            return null;
        }
        if (useEncryption) {
            stream = Encryptor.decrypt(BaseEncoding.base64().decodingStream(new InputStreamReader(stream, Charsets.UTF_8)));
        }
        if (useCompression) {
            // The compressed data starts with a 4-byte prefix that is skipped unread. skipFully
            // throws EOFException if the stream is shorter than that.
            ByteStreams.skipFully(stream, 4);
            stream = Decompressor.decompress(stream);
        }
        return stream;
    }

    /**
     * Copies every character read into an in-memory buffer, so the whole response can be logged
     * once on close. The buffer grows with the size of the response.
     */
    private class LoggingReader extends InputStreamReader {
        private StringWriter writer = new StringWriter();
        private String requestId;

        LoggingReader(InputStream inputStream, Charset charset, String requestId) {
            super(inputStream, charset);
            this.requestId = requestId;
        }

        @Override
        public int read() throws IOException {
            int read = super.read();
            writer.write(read);
            return read;
        }

        @Override
        public int read(char[] cbuf, int offset, int length) throws IOException {
            int read = super.read(cbuf, offset, length);
            // Only positive counts are copied, so the -1 returned at end of stream adds nothing.
            if (read > 0) {
                writer.write(cbuf, offset, read);
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            Timber.d("<- " + requestId + "; response: " + writer.toString());
            writer.close();
            super.close();
        }
    }

    /**
     * Each parameter is encoded by toJson and appended to the endpoint URI as a query parameter,
     * which URL-encodes it. The whole encoded query, including any query already on the endpoint,
     * is then encrypted and sent as the single form field "request". Example: params a=1 and b="x"
     * give the query a=1&b=x before encryption.
     */
    private RequestBody makeEncryptedRequestBody(String apiEndpoint, Map<String, Object> params, String requestId) {
        Uri baseUri = Uri.parse(apiEndpoint);
        Uri.Builder uriBuilder = baseUri.buildUpon();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            String valueStr = toJson(value);
            uriBuilder.appendQueryParameter(key, valueStr);
        }
        Uri uri = uriBuilder.build();
        String paramsToEncrypt = uri.getEncodedQuery();
        Timber.i("-> " + requestId + "; query params: " + paramsToEncrypt);
        String encrypted = Encryptor.Encrypt(paramsToEncrypt);

        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("request", encrypted);
        return bodyBuilder.build();
    }

    private RequestBody makeSimpleRequestBody(Map<String, Object> params) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            String valueStr = toJson(value);
            bodyBuilder.add(key, valueStr);
        }
        return bodyBuilder.build();
    }

    /**
     * Strings pass through unquoted. Every other value is Gson-encoded, so a number keeps its JSON
     * form and null becomes the text null.
     */
    private String toJson(Object value) {
        return value instanceof String ?
                (String) value : gson.toJson(value);
    }

    /**
     * A null reader gives a null result. The JsonReader is closed even if parsing fails, which
     * also closes the underlying reader.
     */
    private <T extends ApiResponse> T fromJson(Reader reader, Class<T> type) throws IOException {
        T result = null;
        if (reader != null) {
            TypeAdapter<T> adapter = gson.getAdapter(TypeToken.get(type));
            JsonReader jsonReader = gson.newJsonReader(reader);
            try {
                result = adapter.read(jsonReader);
            } finally {
                jsonReader.close();
            }
        }
        return result;
    }
}
