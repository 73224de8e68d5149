package com.snappii.library.pdf.overlay;

import android.graphics.RectF;

/**
 * Replacement for the PDF overlay library: one radio button of a PDF form; its value is whether it
 * is the chosen one.
 */
public class RadioPdfOverlay extends PdfOverlay<Boolean> {
    public RadioPdfOverlay(String name, int pageIndex, RectF bounds) {
        super(name, pageIndex, bounds);
        setValue(false);
    }
}
