package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.values.SPdfButtonValue;

/**
 * The button of a PDF. It shows as activated while a copy of its PDF is on the device, which opens
 * without the network.
 */
public class SPDFButtonView extends SCustomButtonView<SPdfButtonValue, Control> implements Refreshable {

    public SPDFButtonView(Context context, Control control) {
        super(context, control);
    }

    @Override
    public void setValue(SPdfButtonValue value) {
        super.setValue(value);
        refresh();
    }

    /**
     * Looks again whether the PDF's copy is on the device.
     */
    @Override
    public void refresh() {
        String pdfUrl = getValue() != null ? getValue().getPdfUrl() : null;
        setActivated(pdfUrl != null
                && InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(pdfUrl, "pdf").exists());
    }
}
