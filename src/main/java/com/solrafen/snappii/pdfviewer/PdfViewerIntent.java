package com.solrafen.snappii.pdfviewer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * The intent that opens a PDF file of the app in a viewer app, which reads it through the app's
 * FileProvider.
 */
public final class PdfViewerIntent {
    private PdfViewerIntent() {
    }

    public static Intent create(Context context, String path, String authority) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(context, authority, new File(path)), "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
