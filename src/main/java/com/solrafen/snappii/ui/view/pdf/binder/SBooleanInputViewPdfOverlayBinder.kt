/*
 * Mirrors a boolean input view onto a checkbox PDF overlay on each sync, copying its enabled
 * state, visibility and checked flag.
 */
package com.solrafen.snappii.ui.view.pdf.binder

import com.snappii.library.pdf.overlay.CheckboxPdfOverlay
import com.solrafen.snappii.ui.view.SBooleanInputView

class SBooleanInputViewPdfOverlayBinder(
        private val formView: SBooleanInputView,
        private val pdfOverlay: CheckboxPdfOverlay
) : SPdfOverlayBinder<Boolean>(formView.controlId) {

    override fun syncOverlay() = with(pdfOverlay) {
        setEnabled(formView.isViewEnabled)
        setVisible(formView.isVisible)

        value = formView.value.isChecked
    }
}
