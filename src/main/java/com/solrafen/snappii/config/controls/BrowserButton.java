package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A button that opens a web address: the one given here, or the data source item's field that
 * "urlFieldId" names. With "fileDownload" the address is a file that the device downloads and
 * opens.
 */
public class BrowserButton extends ControlImpl {
    @SerializedName("url")
    private String url;
    @SerializedName("urlFieldId")
    private String urlFieldId;
    @SerializedName("fileDownload")
    private boolean fileDownload;

    public String getUrl() {
        return url;
    }

    public String getUrlFieldId() {
        return urlFieldId;
    }

    public boolean isFileDownload() {
        return fileDownload;
    }

    /**
     * Whether the control is a browser button, or shows one in its place.
     */
    public static boolean isBrowserControl(Control control) {
        return getBrowserControl(control) != null;
    }

    /**
     * The browser button that the control is or shows in its place; null for none.
     */
    public static BrowserButton getBrowserControl(Control control) {
        if (control instanceof BrowserButton) {
            return (BrowserButton) control;
        }
        if (control != null && control.getWrappedControl() instanceof BrowserButton) {
            return (BrowserButton) control.getWrappedControl();
        }
        return null;
    }
}
