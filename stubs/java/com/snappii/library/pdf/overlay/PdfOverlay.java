package com.snappii.library.pdf.overlay;

import android.graphics.RectF;

/**
 * Replacement for the PDF overlay library, which no registry serves: a field of a PDF form drawn
 * over its page. It holds its place (the page and the field's rectangle in the page's points) and
 * its state: shown, enabled and the value that it shows.
 */
public abstract class PdfOverlay<T> {
    private final String name;
    private final int pageIndex;
    private final RectF bounds;
    private boolean enabled = true;
    private boolean visible = true;
    private T value;

    protected PdfOverlay(String name, int pageIndex, RectF bounds) {
        this.name = name;
        this.pageIndex = pageIndex;
        this.bounds = new RectF(bounds);
    }

    /**
     * The name of the form field that the overlay covers.
     */
    public String getName() {
        return name;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public RectF getBounds() {
        return new RectF(bounds);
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
