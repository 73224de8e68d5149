/*
 * Fetches a URL, or copies a local path, into a file on a background thread, optionally behind a
 * modal progress dialog. onPreExecute clears the error flag and shows the dialog, doInBackground
 * fills the destination, and onPostExecute dismisses the dialog. Subclasses choose the destination
 * through setDst before doInBackground runs. Failures are logged rather than thrown, so callers
 * read the outcome through isHasErrors.
 */
package com.solrafen.snappii.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.solrafen.snappii.network.FileDownloader;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.storage.StorageDirectory;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class FileDownloadTask extends AsyncTask<Void, Void, File> {
    protected String url = "";
    protected ProgressDialog dlg = null;
    protected boolean showProgressDlg = true;
    protected boolean permanentStorage = false;
    protected Context context;
    private boolean forceReplace = false;

    /**
     * Destination set by a subclass. When it is null, doInBackground takes a cached file in
     * private download storage keyed by the URL.
     */
    private File dst = null;

    private boolean hasErrors = false;

    public FileDownloadTask(Context ctx, String url, boolean showProgressDlg) {
        this.showProgressDlg = showProgressDlg;
        this.url = url;
        this.context = ctx;
    }

    @Override
    protected void onPreExecute() {
        hasErrors = false;
        if (this.showProgressDlg) {
            dlg = ProgressDialog.show(context, "", Utils.getLocalString("loadingLabel"), true);
        }
    }

    @Override
    protected File doInBackground(Void... params) {
        File resultFile = getDst();
        try {
            if (resultFile == null) {
                resultFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url, StorageDirectory.PRIVATE);
            }
            // An existing file is reused without downloading unless isForceReplace returns true.
            if (!resultFile.exists() || isForceReplace()) {

                Uri uri = Uri.parse(url);
                if (url.startsWith("/") || "file".equals(uri.getScheme())) {
                    File src = new File(uri.getPath());
                    FileUtils.copy(src, resultFile);
                } else {
                    if (StringUtils.isBlank(uri.getScheme())) {
                        uri = Uri.parse("http://" + url);
                    }
                    FileDownloader.download(uri.toString(), resultFile);
                }
            }

        } catch (Exception e) {
            // Any failure, including a null destination reaching exists, only sets the flag. The
            // file, which may be partial or null, is still returned.
            hasErrors = true;
            Timber.e(e, "On file save");
        }

        return resultFile;
    }

    public boolean isHasErrors() {
        return hasErrors;
    }

    @Override
    protected void onPostExecute(File result) {
        try {
            // Exceptions from dismiss are logged and swallowed, so a subclass's work after
            // super.onPostExecute still runs.
            if (this.showProgressDlg && dlg != null && dlg.isShowing()) {
                dlg.dismiss();
            }
        } catch (Exception e) {
            Timber.e(e, "onPostExecute");
        }
    }

    protected File getDst() {
        return dst;
    }

    protected void setDst(File dst) {
        this.dst = dst;
    }

    public boolean isForceReplace() {
        return forceReplace;
    }

}
