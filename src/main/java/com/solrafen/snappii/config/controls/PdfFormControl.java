package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * A PDF form that the user fills; submitting it writes its fields to the data source of its data
 * source action.
 */
public class PdfFormControl extends UniversalFormImpl {
    @SerializedName("pdfFormDataMappings")
    private Map<String, PdfFormDataMapping> pdfFormDataMappings;

    public Map<String, PdfFormDataMapping> getPdfFormDataMappings() {
        return pdfFormDataMappings;
    }

    /**
     * Whether the control is a PDF form, or shows one in its place.
     */
    public static boolean isPdfFormControl(Control control) {
        return getPdfControl(control) != null;
    }

    /**
     * The PDF form that the control is or shows in its place; null for none.
     */
    public static PdfFormControl getPdfControl(Control control) {
        if (control instanceof PdfFormControl) {
            return (PdfFormControl) control;
        }
        if (control != null && control.getWrappedControl() instanceof PdfFormControl) {
            return (PdfFormControl) control.getWrappedControl();
        }
        return null;
    }
}
