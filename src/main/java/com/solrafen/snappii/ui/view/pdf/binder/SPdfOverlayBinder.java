package com.solrafen.snappii.ui.view.pdf.binder;

/**
 * Binds a control of the form to the overlay that shows it on a PDF form: each sync copies the
 * control view's state and value onto the overlay, whose value is of type T.
 */
public abstract class SPdfOverlayBinder<T> {
    private final String controlId;

    protected SPdfOverlayBinder(String controlId) {
        this.controlId = controlId;
    }

    /**
     * The control whose view the overlay shows.
     */
    public String getControlId() {
        return controlId;
    }

    public abstract void syncOverlay();
}
