/*
 * Finds a download address for a browser button, downloads the file in the background and hands it
 * to a viewer app. execute looks the button up in the app config by its id. A non-blank field of
 * the form's data source item replaces the button's own address, and a blank result stops with a
 * message before any download starts. The download task's onPostExecute runs the base behaviour
 * first, then either shows an error or passes the file and its type to open.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.asynctask.XLSXDownloadTask;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Downloads the file of a browser button to the app's downloads, named with the extension of its
 * type (the address's, else the server's), and opens it in an app that shows that type. The
 * address is the form's data source item's field when the button names one that the item has, else
 * the button's own.
 */
public class SBrowserDownloadFileListener implements Executor {

    private final Context context;
    private final String controlId;
    private final SFormValue formValue;

    public SBrowserDownloadFileListener(Context context, String controlId, SFormValue formValue) {
        this.context = context;
        this.controlId = controlId;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        BrowserButton button = BrowserButton.getBrowserControl(SnappiiApplication.getConfig().getControlById(controlId));
        String url = button.getUrl();
        if (formValue != null && formValue.getDatasourceItem() != null) {
            SValue value = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), button.getUrlFieldId());
            if (value != null && StringUtils.isNotBlank(value.getTextValue())) {
                url = value.getTextValue();
            }
        }
        if (StringUtils.isBlank(url)) {
            Toast.makeText(context, Utils.getLocalString("fileDownloadErrorMessage", "Can't download the file"), Toast.LENGTH_LONG).show();
            return;
        }
        new XLSXDownloadTask(context, url, true) {
            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                // The download counts only when the task reports no errors and the file exists on
                // disk; otherwise the same message as for a blank address is shown.
                if (isHasErrors() || !file.exists()) {
                    Toast.makeText(context, Utils.getLocalString("fileDownloadErrorMessage", "Can't download the file"), Toast.LENGTH_LONG).show();
                } else {
                    open(file, getMimeType());
                }
            }
        }.execute();
    }

    /**
     * Wraps the file in a file-provider content URI and grants read permission on it, so the app
     * that views the file can open it from the app's own storage.
     */
    private void open(File file, String mimeType) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(FileUtils.convertUriForFileProvider(context, file, true), mimeType);
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // When no installed app handles the file's type, startActivity throws; the catch turns
        // that into a message instead of a crash.
        try {
            context.startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
            Timber.e("No applications to open the file found on device");
            Toast.makeText(context, "No applications to open the file found on device", Toast.LENGTH_LONG).show();
        }
    }
}
