package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.solrafen.snappii.storage.InternalStorageProvider;

import java.io.File;

/**
 * Shows an HTML bundle that HTMLBundleDownloader unpacked into the cache kept for its url, at its
 * index.html.
 */
public class SWebView extends WebView {
    private final String bundleUrl;

    public SWebView(Context context, String bundleUrl) {
        super(context);
        this.bundleUrl = bundleUrl;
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
