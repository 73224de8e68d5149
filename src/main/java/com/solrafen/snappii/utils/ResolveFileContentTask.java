package com.solrafen.snappii.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

/**
 * Finds, off the main thread, the file on the device that a URI that another app gave stands for:
 * a file URI's own path, or for content a copy of it (by its name) in the app's downloads; null
 * when the content can't be read. Subclasses take the path in onPostExecute.
 */
public class ResolveFileContentTask extends AsyncTask<Uri, Void, String> {
    private final Context context;

    public ResolveFileContentTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(Uri... uris) {
        Uri uri = uris[0];
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        File file = FileUtils.resolveContent(context, "content", "", uri);
        return file != null && file.exists() ? file.getAbsolutePath() : null;
    }
}
