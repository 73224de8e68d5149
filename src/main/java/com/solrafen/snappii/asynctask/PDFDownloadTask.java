/*
 * Downloads a PDF into a cached file that is set as the destination, then may open it in a viewer
 * app. The base class does the download and dismisses the dialog; this class adds the viewer step
 * afterwards.
 */
package com.solrafen.snappii.asynctask;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solrafen.snappii.pdfviewer.PdfViewerIntent;
import com.solrafen.snappii.storage.InternalStorageProvider;

import java.io.File;

import timber.log.Timber;

public class PDFDownloadTask extends FileDownloadTask {

    private boolean showPDFAfterDownload = false;

    public PDFDownloadTask(Context ctx, String url, boolean showProgressDlg, boolean showPDFAfterDownload) {
        super(ctx, url, showProgressDlg);
        // Setting dst here makes the base doInBackground use this file instead of its default
        // cache file.
        File resultFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url,
                "pdf");
        this.setDst(resultFile);
        this.showPDFAfterDownload = showPDFAfterDownload;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (showPDFAfterDownload) {
            // The intent carries a fixed FileProvider authority. resolveActivity checks that some
            // installed app can handle the intent before it is started; otherwise a long toast is
            // shown.
            Intent intent = PdfViewerIntent.create(this.context, result.getAbsolutePath(),
                    "com.snappii.project_database.fileprovider");
            if (intent.resolveActivity(this.context.getPackageManager()) != null) {
                this.context.startActivity(intent);
            } else {
                Timber.e("No PDF viewers found on device");
                Toast.makeText(this.context, "No PDF viewers found on device", Toast.LENGTH_LONG).show();
            }
        }
    }
}
