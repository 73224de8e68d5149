package com.solrafen.snappii.values;

import com.solrafen.snappii.ui.view.PDFForms.PdfField;

import java.util.ArrayList;
import java.util.List;

/**
 * A filled PDF form: the document, and the values of its fields.
 */
public class SPdfFormValue extends SDocumentValue {
    private List<PdfField> pdfFormFields = new ArrayList<>();

    public static SPdfFormValue createEmpty() {
        return new SPdfFormValue();
    }

    public List<PdfField> getPdfFormFields() {
        return pdfFormFields;
    }
}
