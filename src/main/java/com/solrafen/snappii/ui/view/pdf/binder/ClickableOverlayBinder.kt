/*
 * Copies a form view's enabled state, visibility and text value onto a string-valued PDF overlay
 * on each sync; subclasses can override syncOverlay to push richer values.
 */
package com.solrafen.snappii.ui.view.pdf.binder

import com.snappii.library.pdf.overlay.PdfOverlay
import com.solrafen.snappii.ui.view.SView
import com.solrafen.snappii.values.SValue

open class ClickableOverlayBinder<T : SValue>(
        val formView: SView<T>, private val pdfOverlay: PdfOverlay<String>
) : SPdfOverlayBinder<String>(formView.getControlId()) {

    override fun syncOverlay() = with(pdfOverlay) {
        setEnabled(formView.isViewEnabled)
        setVisible(formView.isVisible)
        value = formView.value.textValue
    }
}
