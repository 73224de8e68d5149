package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.pdfviewer.PdfViewerIntent;
import com.solrafen.snappii.ui.view.SDocumentInputView;

import java.io.File;

/**
 * Handles a tap on a PDF document input as for any document; the document opens in a PDF
 * viewer.
 */
public class PdfDocumentInputClickListener extends AnyDocumentInputClickListener {

    private final Context context;

    public PdfDocumentInputClickListener(Context context, DocumentUploadInput input, SDocumentInputView inputView) {
        super(context, input, inputView);
        this.context = context;
    }

    @Override
    protected Intent getOpenIntent(File document) {
        return PdfViewerIntent.create(context, document.getAbsolutePath(), "com.snappii.project_database.fileprovider");
    }
}
