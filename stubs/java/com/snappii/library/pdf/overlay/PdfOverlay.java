package com.snappii.library.pdf.overlay;

import android.graphics.RectF;

/**
 * Replacement for the PDF overlay library: a field of a PDF form drawn over its page, at the page
 * and the field's rectangle in the page's points. It draws nothing and holds the field's name and
 * its state: shown, enabled and the value that it shows.
 */
public abstract class PdfOverlay<T> {
    private final String name;
    private boolean enabled = true;
    private boolean visible = true;
    private T value;

    protected PdfOverlay(String name, int pageIndex, RectF bounds) {
        this.name = name;
    }

    /**
     * The name of the form field that the overlay covers.
     */
    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
