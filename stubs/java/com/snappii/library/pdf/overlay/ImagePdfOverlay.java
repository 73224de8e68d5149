package com.snappii.library.pdf.overlay;

import android.graphics.RectF;

/**
 * Replacement for the PDF overlay library: an image on a PDF form; its value is where the image is
 * (a path, a URL or "drawable://" and a resource id), shown with a line of description.
 */
public class ImagePdfOverlay extends PdfOverlay<String> {
    private String description;

    public ImagePdfOverlay(String name, int pageIndex, RectF bounds) {
        super(name, pageIndex, bounds);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
