package com.solrafen.snappii.ui.view.pdf.binder

import android.util.Log
import com.snappii.library.pdf.overlay.ImagePdfOverlay
import com.snappii.project_database.R
import com.solrafen.snappii.SnappiiApplication
import com.solrafen.snappii.config.controls.CodeInput
import com.solrafen.snappii.config.controls.SnappiiButton
import com.solrafen.snappii.getControlById
import com.solrafen.snappii.ui.view.SAudioInputView
import com.solrafen.snappii.ui.view.SCodeInputView
import com.solrafen.snappii.ui.view.SDocumentInputView
import com.solrafen.snappii.ui.view.SImageInputView
import com.solrafen.snappii.ui.view.SLocationInputView
import com.solrafen.snappii.ui.view.SVideoInputView
import com.solrafen.snappii.ui.view.SView
import com.solrafen.snappii.values.SDocumentValue
import com.solrafen.snappii.values.SFileValue
import com.solrafen.snappii.values.SVideoValue

class ImageFileOverlayBinder(
        formView: SView<SFileValue>,
        private val imagePdfOverlay: ImagePdfOverlay
) : ClickableOverlayBinder<SFileValue>(formView, imagePdfOverlay) {

    override fun syncOverlay() {
        // Stays empty unless an audio, video or document branch with a non-empty value replaces
        // it.
        var description: String? = ""

        val value = formView.value

        // The first matching type check wins, so a subclass of a listed view takes that view's
        // branch.
        val thumbNail: String? = formView.let { view ->
            when (view) {
                is SAudioInputView -> {
                    if (value.isEmpty) {
                        "drawable://${R.drawable.ic_mic_black_72dp}"
                    } else {
                        "drawable://${R.drawable.ic_play_circle_outline_black_72dp}".apply {
                            // apply returns the icon string unchanged and only sets description: a
                            // path starting with http is shown as is, otherwise a localized label
                            // formatted with "audio".
                            description = if (isHttpUrl(value.path)) value.path
                            else view.context.resources.getString(R.string.pdfLinkedFile, "audio")
                        }
                    }
                }
                is SVideoInputView -> {
                    if (value.isEmpty) {
                        "drawable://${R.drawable.ic_input_video}"
                    } else {
                        ((value as? SVideoValue)?.thumbnail ?: "drawable://${R.drawable.ic_input_video}").apply {
                            description = if (isHttpUrl(value.path)) value.path
                            else view.context.resources.getString(R.string.pdfLinkedFile, "video")
                        }
                    }
                }
                is SCodeInputView -> {
                    // Defaults to false when the control lookup yields null, which selects the
                    // plain code icon.
                    val isQRCode = (getControlById(view) as CodeInput?)?.isQRCode ?: false

                    if (value.isEmpty) {
                        if (isQRCode) {
                            "drawable://${R.drawable.ic_input_qr_code}"
                        } else {
                            "drawable://${R.drawable.ic_input_code}"
                        }
                    } else {
                        value.path
                    }
                }
                is SImageInputView -> {
                    if (value.isEmpty) {
                        // Type 2 selects the drawing placeholder; every other type gets the photo
                        // placeholder.
                        when (view.type) {
                            2 -> "drawable://${R.drawable.ic_input_drawing}"
                            else -> "drawable://${R.drawable.ic_input_photo}"
                        }
                    } else {
                        value.path
                    }
                }
                is SLocationInputView -> {
                    if (value.isEmpty) {
                        "drawable://${R.drawable.ic_input_location}"
                    } else {
                        value.path
                    }
                }
                is SDocumentInputView -> {
                    if (value.isEmpty) {
                        "drawable://${view.emptyDrawableRes}"
                    } else {
                        ((value as? SDocumentValue)?.previewPath ?: "drawable://${view.emptyDrawableRes}").apply {
                            description = if (isHttpUrl(value.path)) value.path
                            else view.context.resources.getString(R.string.pdfLinkedFile, "document")
                        }
                    }
                }
                else -> {
                    if (value.isEmpty) {
                        // Unknown view types with no value pass a null thumbnail.
                        null
                    } else {
                        // When the path is null, the image URL of the configured button with this
                        // controlId is used instead.
                        value.path ?: (SnappiiApplication.getConfig()?.getControlById(controlId) as SnappiiButton?)?.imageUrl
                    }
                }
            }
        }

        Log.d("PDF", "$thumbNail $description")

        with(imagePdfOverlay) {
            setEnabled(formView.isViewEnabled)
            setVisible(formView.isVisible)

            setDescription(description)
            setValue(thumbNail)
        }
    }

    private fun isHttpUrl(s: String?) = s?.startsWith("http") ?: false
}
