package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.solrafen.snappii.asynctask.HTMLBundleDownloader;
import com.solrafen.snappii.storage.InternalStorageProvider;

import java.io.File;

/**
 * Shows an HTML bundle: a zip of pages that is downloaded once, unpacked into the cache kept for
 * its url, and opened at its index.html.
 */
public class SWebView extends WebView {
    private final String bundleUrl;

    public SWebView(Context context, String bundleUrl) {
        super(context);
        this.bundleUrl = bundleUrl;
    }

    /**
     * Downloads and unpacks the bundle unless it is kept, then shows it.
     */
    public void loadHtmlBundle() {
        new HTMLBundleDownloader(bundleUrl, this).execute();
    }

    /**
     * Shows the unpacked bundle's index.html; a bundle that isn't there shows nothing.
     */
    public void showHtmlBundle() {
        File page = new File(InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(bundleUrl), "index.html");
        if (page.isFile()) {
            loadUrl(Uri.fromFile(page).toString());
        }
    }
}
