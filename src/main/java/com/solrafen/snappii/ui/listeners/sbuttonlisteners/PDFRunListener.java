/*
 * Opens a PDF for a button. It maps the URL to a cached file in the app's downloads storage and
 * records the URL on the button's value, then takes one of three paths. A cached file is handed to
 * an external viewer through a file-provider intent. Without the file, a connected device
 * downloads it and refreshes the button afterwards. With no file and no connection, an error
 * dialog is shown.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.solrafen.snappii.asynctask.PDFDownloadTask;
import com.solrafen.snappii.pdfviewer.PdfViewerIntent;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.SPDFButtonView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

import timber.log.Timber;

public class PDFRunListener implements Executor {
	
	private String url;
	private Context context;
	private SView view;
	
	public PDFRunListener(Context context, String url, SView view) {
		this.url = url;
		this.context = context;
		this.view = view;
	}

	@Override
	public void execute() {
	    // The cache location is derived from the URL and the "pdf" extension; whether that file
	    // already exists decides which of the three branches below runs.
	    File resultFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url, "pdf");
		
		((SPDFButtonView) view).getValue().setPdfUrl(url);
		
		if (resultFile.exists()) {
		    Intent intent = PdfViewerIntent.create(context, resultFile.getAbsolutePath(),
                                                   "com.snappii.project_database.fileprovider");

		    // resolveActivity returns null when no installed app can handle the intent; starting
		    // it anyway would throw ActivityNotFoundException, so a log entry and a toast are used
		    // instead.
		    if (intent.resolveActivity(context.getPackageManager()) != null) {
		        context.startActivity(intent);
		    } else {
            Timber.e("No PDF viewers found on device");
            Toast.makeText(context, "No PDF viewers found on device", Toast.LENGTH_LONG).show();
		    }
		} else if (Utils.isConnected()) {
		    // The two boolean flags go to PDFDownloadTask unchanged; the anonymous subclass keeps
		    // the base post-execute handling and only adds a refresh of the button afterwards.
		    PDFDownloadTask pdfDownloader = new PDFDownloadTask(context, url, true, true) {

                @Override
                protected void onPostExecute(File file) {
                    super.onPostExecute(file);
                    if (view instanceof SPDFButtonView) {
                        ((SPDFButtonView) view).refresh();
                    }
                }
		        
		    };
		    pdfDownloader.execute();
		} else { // not connection no file
	        // Reached with no cached file and no connection; the dialog's single button just
	        // cancels it.
	        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(Utils.getLocalString("alertErrorTitle", "Error"));
            alertDialog.setMessage(Utils.getLocalString("pdfLoadingErrorMessage", "Can't download PDF."));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
              }
            });
            alertDialog.show();
	    }
	}

}
