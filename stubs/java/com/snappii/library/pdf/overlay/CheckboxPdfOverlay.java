package com.snappii.library.pdf.overlay;

import android.graphics.RectF;

/**
 * Replacement for the PDF overlay library: a check box of a PDF form; its value is whether it is
 * checked.
 */
public class CheckboxPdfOverlay extends PdfOverlay<Boolean> {
    public CheckboxPdfOverlay(String name, int pageIndex, RectF bounds) {
        super(name, pageIndex, bounds);
        setValue(false);
    }
}
