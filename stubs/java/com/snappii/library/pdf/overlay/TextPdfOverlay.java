package com.snappii.library.pdf.overlay;

import android.graphics.RectF;

/**
 * Replacement for the PDF overlay library: a text field of a PDF form; its value is the text that
 * it shows.
 */
public class TextPdfOverlay extends PdfOverlay<String> {
    public TextPdfOverlay(String name, int pageIndex, RectF bounds) {
        super(name, pageIndex, bounds);
    }
}
