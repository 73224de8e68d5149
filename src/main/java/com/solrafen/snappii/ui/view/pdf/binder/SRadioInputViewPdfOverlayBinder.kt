/*
 * Mirrors a radio input view onto a radio PDF overlay on each sync, setting the checked flag
 * first, then the enabled state and visibility.
 */
package com.solrafen.snappii.ui.view.pdf.binder

import com.snappii.library.pdf.overlay.RadioPdfOverlay
import com.solrafen.snappii.ui.view.SRadioInputView

class SRadioInputViewPdfOverlayBinder(
        private val formView: SRadioInputView,
        private val pdfOverlay: RadioPdfOverlay
) : SPdfOverlayBinder<Boolean>(formView.controlId) {

    override fun syncOverlay() = with(pdfOverlay) {
        value = formView.value.isChecked
        setEnabled(formView.isViewEnabled)
        setVisible(formView.isVisible)
    }
}
