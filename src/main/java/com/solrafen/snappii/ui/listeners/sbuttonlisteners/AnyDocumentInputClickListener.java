/*
 * Each tap goes through execute, which branches on the view's current value: with none it goes
 * straight to pickDocument, and otherwise a menu leads to open, pickDocument or the view's clear.
 * pickDocument starts a content request whose request code comes from ActivityResultBus for a
 * bundle naming this input's control, and that code ties the returned result to the request. open
 * starts the view intent that getOpenIntent builds, and subclasses may override that method to
 * change it. A missing handler app ends in a log line and a toast.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SDocumentInputView;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SDocumentValue;

import java.io.File;

import timber.log.Timber;

/**
 * Handles a tap on a document input: without a document it picks one of the view's document type
 * in another app, whose URI comes back to the view as the result of the request; with one it
 * offers to open it, to pick another or to clear it. The context must be an Activity.
 */
public class AnyDocumentInputClickListener implements Executor {

    private final Context context;
    private final DocumentUploadInput input;
    private final SDocumentInputView inputView;

    public AnyDocumentInputClickListener(Context context, DocumentUploadInput input, SDocumentInputView inputView) {
        this.context = context;
        this.input = input;
        this.inputView = inputView;
    }

    @Override
    public void execute() {
        // Kept final so the menu's callback opens the path of the value read at the time of the
        // tap.
        final SDocumentValue value = inputView.getValue();
        // A null value or one with no document gets no menu, since there is nothing to open or
        // clear.
        if (value == null || value.isEmpty()) {
            pickDocument();
            return;
        }
        // Cases match the order of the options.
        String[] options = new String[]{
                Utils.getLocalString("openButton", "Open"),
                Utils.getLocalString("chooseDocumentButton", "Choose Document"),
                Utils.getLocalString("clearButton", "Clear")};
        ViewUtils.showOptions(context, options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The value's path is treated as a local file, which getOpenIntent turns
                        // into a shareable URI.
                        open(new File(value.getPath()));
                        break;
                    case 1:
                        pickDocument();
                        break;
                    case 2:
                        inputView.clear();
                        break;
                }
            }
        });
    }

    private void pickDocument() {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // The view's MIME type limits the picker to the input's document type, and
        // CATEGORY_OPENABLE asks only for content that can be opened as a stream.
        pickIntent.setType(inputView.getImpl().getMimeType());
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        SBundle bundle = new SBundle(input.getControlId());
        // This marker goes with the control id in the bundle, so the result can be told apart from
        // other kinds of picks for the same control.
        bundle.getBundle().putString("activityResultDocumentType", "SelectFromAnotherApp");
        // Each pick gets a new code from the bus, generated for this bundle.
        int code = ActivityResultBus.getInstance().generateRequestCode(bundle);
        try {
            ((Activity) context).startActivityForResult(pickIntent, code);
        } catch (ActivityNotFoundException e) {
            // With no app to pick a document, the input's value stays as it was.
            Timber.e("No applications to choose a document found on device");
            Toast.makeText(context, "No applications to choose a document found on device", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The intent that shows the document in an app that reads it.
     */
    protected Intent getOpenIntent(File document) {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        // The receiving app gets a content URI from FileProvider rather than a raw file path,
        // typed by the file's own MIME type.
        openIntent.setDataAndType(FileUtils.convertUriForFileProvider(context, document, true), FileUtils.getMimeType(context, document));
        // Without this flag the app started by the intent could not read the content URI.
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return openIntent;
    }

    private void open(File document) {
        try {
            context.startActivity(getOpenIntent(document));
        } catch (ActivityNotFoundException e) {
            Timber.e("No applications to open the document found on device");
            Toast.makeText(context, "No applications to open the document found on device", Toast.LENGTH_LONG).show();
        }
    }
}
