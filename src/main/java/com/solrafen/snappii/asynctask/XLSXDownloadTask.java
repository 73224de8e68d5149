/*
 * Downloads a file whose cache name takes an extension found from its MIME type, and exposes that
 * MIME type to callers. doInBackground first works out the MIME type from the URL's extension or,
 * failing that, from a HEAD request. It maps the type back to an extension, sets the destination,
 * then hands over to the base download.
 */
package com.solrafen.snappii.asynctask;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class XLSXDownloadTask extends FileDownloadTask {

    private String mimeType = "";

    public XLSXDownloadTask(Context ctx, String url, boolean showProgressDlg) {
        super(ctx, url, showProgressDlg);
    }

    @Override
    protected void onPreExecute() {
        // When offline, the base step is skipped, so no dialog is shown and hasErrors is not
        // cleared.
        if (Utils.isConnected()) {
            super.onPreExecute();
        }
    }

    @Override
    protected File doInBackground(Void... params) {
        String fileExt = "";
        this.mimeType = this.getMimeTypeFromUrl(url);
        // A URL ending ".xlsx" gives the extension "xlsx", then its MIME type, then "xlsx" again
        // for the file name. An unknown type leaves fileExt empty.
        if (StringUtils.isNotEmpty(this.mimeType)) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            fileExt = mime.getExtensionFromMimeType(this.mimeType);
        }
        File resultFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url,
                fileExt);
        // Replaces any earlier dst on each run, so the base class's default cache file is never
        // used here.
        this.setDst(resultFile);
        return super.doInBackground(params);
    }

    private String getMimeTypeFromUrl(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = "";
        // With an extension, the lookup is local and may return null for an unknown extension.
        // Without one, the content-type header of a HEAD request is used as is, and a failed
        // request leaves the empty string.
        if (StringUtils.isNotBlank(extension)) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension);
        } else {
            OkHttpClient httpClient = HttpClientFactory.createHttpClient();
            Request request = new Request.Builder()
                    .head()
                    .url(url)
                    .build();
            try {
                Response response = httpClient.newCall(request).execute();
                if (!response.isSuccessful())
                    throw new IOException("Server request is unsuccessful");
                String contentType = response.header("content-type");
                if (StringUtils.isNotEmpty(contentType)) {
                    mimeType = contentType;
                }
            } catch (IOException e) {
                Timber.e("Can't determine mime type from server");
            }
        }
        return mimeType;
    }

    public String getMimeType() {
        return StringUtils.isNotEmpty(this.mimeType) ? this.mimeType : "*/*";
    }
}
