/*
 * Downloads a URL to a file with a blocking GET. The overloads all lead to the HttpUrl one,
 * creating a fresh client from HttpClientFactory or parsing the string on the way. A non-success
 * status raises NetworkException with the status code. Otherwise the body bytes are copied into
 * the file, replacing its contents.
 */
package com.solrafen.snappii.network;

import com.solrafen.snappii.network.exceptions.NetworkException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class FileDownloader {
    public static void download(String url, File downloadTo) throws IOException, NetworkException {
        OkHttpClient httpClient = HttpClientFactory.createHttpClient();
        download(url, downloadTo, httpClient);
    }

    public static void download(String url, File downloadTo, OkHttpClient httpClient) throws IOException, NetworkException {
        // HttpUrl.parse returns null for text it cannot parse, and the next overload calls
        // url.toString on it, so an invalid URL fails with a NullPointerException.
        download(HttpUrl.parse(url), downloadTo, httpClient);
    }

    public static void download(HttpUrl url, File downloadTo, OkHttpClient httpClient) throws IOException, NetworkException {
        Timber.i("Downloading file: " + url.toString());

        Request request = new Request.Builder().get().url(url).build();
        // The response is closed on every path.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new NetworkException("Request unsuccessful. Error loading file " + url.toString(), response.code());
            }

            // The file is opened only after a success status, so a failed request leaves an
            // existing file untouched. The stream is closed even if copying fails, which can leave
            // a partial file.
            FileOutputStream outStream = new FileOutputStream(downloadTo);
            try {
                IOUtils.copy(response.body().byteStream(), outStream);
            } finally {
                outStream.close();
            }
        }
    }
}
