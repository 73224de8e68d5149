/*
 * Downloads a zipped HTML bundle, unpacks it into a directory in the app's download cache, then
 * tells the web view to show it. A progress dialog on the web view's context covers the work. The
 * target directory is derived from the zip URL, so once it exists, later runs skip the network and
 * reuse it.
 */
package com.solrafen.snappii.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.SWebView;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class HTMLBundleDownloader extends AsyncTask<String, Void, File> {
    private ProgressDialog dlg;
    private String zipFileURL = "";
    private SWebView sWebView;
    private File resultDir;

    public HTMLBundleDownloader(String zipFileURL, SWebView sWebView) {
        this.zipFileURL = zipFileURL;
        this.sWebView = sWebView;
    }

    @Override
    protected void onPreExecute() {
        dlg = ProgressDialog.show(sWebView.getContext(), "", Utils.getLocalString("loadingLabel"), true);
    }

    @Override
    protected File doInBackground(String... params) {
        try {
            // Null means no cache path could be made; the task then returns null without touching
            // the network.
            resultDir = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(zipFileURL);
            if (resultDir == null) {
                return null;
            }
            // An existing directory counts as a complete bundle. Failed runs delete it in the
            // catch below, so only a fully unpacked bundle is left in place.
            if (!resultDir.exists()) {
                resultDir.mkdir();
                OkHttpClient client = HttpClientFactory.createHttpClient();
                Request request = new Request.Builder()
                        .get()
                        .url(this.zipFileURL)
                        .build();
                // try-with-resources closes the response and its body once unpacking ends or
                // fails.
                try (Response response = client.newCall(request).execute()) {
                    // A non-2xx status throws with the server's message, taking the same cleanup
                    // path as a broken archive.
                    if (!response.isSuccessful())
                        throw new Exception(response.message());

                    InputStream is = response.body().byteStream();
                    if (!FileUtils.unzip(is, resultDir))
                        throw new Exception("The bundle was not unpacked whole");
                }
            }
        } catch (Exception e) {
            Timber.e(e, "HTMLBundleDownloader on doInBackground:");
            // Removes the directory and what it holds so the next attempt does not take it for a
            // finished bundle.
            org.apache.commons.io.FileUtils.deleteQuietly(resultDir);
        }
        // Returned even after a failure, when the directory has been deleted; onPostExecute does
        // not read it.
        return resultDir;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (dlg != null) {
            dlg.dismiss();
        }
        // Called on every run, whether or not the bundle was unpacked.
        sWebView.showHtmlBundle();
    }
}
