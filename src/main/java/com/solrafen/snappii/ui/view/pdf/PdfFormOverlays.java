package com.solrafen.snappii.ui.view.pdf;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.snappii.library.pdf.overlay.CheckboxPdfOverlay;
import com.snappii.library.pdf.overlay.ImagePdfOverlay;
import com.snappii.library.pdf.overlay.PdfOverlay;
import com.snappii.library.pdf.overlay.RadioPdfOverlay;
import com.snappii.library.pdf.overlay.TextPdfOverlay;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PdfFormDataMapping;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.ui.view.SBooleanInputView;
import com.solrafen.snappii.ui.view.SRadioInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.pdf.binder.ClickableOverlayBinder;
import com.solrafen.snappii.ui.view.pdf.binder.ImageFileOverlayBinder;
import com.solrafen.snappii.ui.view.pdf.binder.SBooleanInputViewPdfOverlayBinder;
import com.solrafen.snappii.ui.view.pdf.binder.SPdfOverlayBinder;
import com.solrafen.snappii.ui.view.pdf.binder.SRadioInputViewPdfOverlayBinder;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The overlays of a PDF form's page: one over each field that a data mapping in use of the form
 * names, when the input of that name is on the page. Each is placed at the input's frame and
 * bound to the input's view by the binder for the view's kind: a radio button's, a yes or no
 * input's check box, a file input's or a button's image, else the view's text. sync copies the
 * views' state and values onto the overlays.
 */
public class PdfFormOverlays {
    private final List<PdfOverlay<?>> overlays = new ArrayList<>();
    private final List<SPdfOverlayBinder<?>> binders = new ArrayList<>();

    /**
     * The overlays of the views on the page; none for a form that is no PDF form (pdfForm null).
     */
    public PdfFormOverlays(PdfFormControl pdfForm, int pageIndex, ViewGroup page) {
        Set<String> fields = new HashSet<>();
        if (pdfForm != null && pdfForm.getPdfFormDataMappings() != null) {
            for (PdfFormDataMapping mapping : pdfForm.getPdfFormDataMappings().values()) {
                if (!mapping.dontUse()) {
                    fields.add(mapping.getInputFieldId());
                }
            }
        }
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof SView && fields.contains(((SView<?>) child).getControlId()) && ((SView<?>) child).getValue() != null) {
                bind((SView<?>) child, pageIndex);
            }
        }
        sync();
    }

    @SuppressWarnings("unchecked")
    private void bind(SView<?> view, int pageIndex) {
        String name = view.getControlId();
        SnappiiFrame frame = view.getFrame();
        RectF bounds = frame == null ? new RectF() : new RectF((float) frame.getX(), (float) frame.getY(),
                (float) (frame.getX() + frame.getWidth()), (float) (frame.getY() + frame.getHeight()));
        if (view instanceof SRadioInputView) {
            RadioPdfOverlay overlay = new RadioPdfOverlay(name, pageIndex, bounds);
            add(overlay, new SRadioInputViewPdfOverlayBinder((SRadioInputView) view, overlay));
        } else if (view instanceof SBooleanInputView) {
            CheckboxPdfOverlay overlay = new CheckboxPdfOverlay(name, pageIndex, bounds);
            add(overlay, new SBooleanInputViewPdfOverlayBinder((SBooleanInputView) view, overlay));
        } else if (view.getValue() instanceof SFileValue) {
            ImagePdfOverlay overlay = new ImagePdfOverlay(name, pageIndex, bounds);
            add(overlay, new ImageFileOverlayBinder((SView<SFileValue>) view, overlay));
        } else {
            TextPdfOverlay overlay = new TextPdfOverlay(name, pageIndex, bounds);
            add(overlay, new ClickableOverlayBinder<>((SView<SValue>) view, overlay));
        }
    }

    private void add(PdfOverlay<?> overlay, SPdfOverlayBinder<?> binder) {
        overlays.add(overlay);
        binders.add(binder);
    }

    /**
     * Copies each bound view's enabled and shown state and its value onto its overlay.
     */
    public void sync() {
        for (SPdfOverlayBinder<?> binder : binders) {
            binder.syncOverlay();
        }
    }

    /**
     * The overlay over the PDF field of this name; null when the page has none.
     */
    public PdfOverlay<?> getOverlay(String fieldName) {
        for (PdfOverlay<?> overlay : overlays) {
            if (overlay.getName().equals(fieldName)) {
                return overlay;
            }
        }
        return null;
    }
}
