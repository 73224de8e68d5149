package com.solrafen.snappii.values;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A filled PDF form: the document, and the values of its fields.
 */
public class SPdfFormValue extends SDocumentValue {
    private List<PdfField> pdfFormFields = new ArrayList<>();
    private DatasourceItem dataSourceItem;

    public static SPdfFormValue createEmpty() {
        return new SPdfFormValue();
    }

    public List<PdfField> getPdfFormFields() {
        return pdfFormFields;
    }

    /**
     * The data source row that the filled form was opened from, which its submit updates; null
     * for a new one.
     */
    public DatasourceItem getDataSourceItem() {
        return dataSourceItem;
    }

    public void setDataSourceItem(DatasourceItem dataSourceItem) {
        this.dataSourceItem = dataSourceItem;
    }

    @Override
    public SPdfFormValue clone(String controlId) {
        SPdfFormValue copy = (SPdfFormValue) super.clone(controlId);
        copy.pdfFormFields = new ArrayList<>();
        for (PdfField field : pdfFormFields) {
            PdfField fieldCopy = new PdfField();
            fieldCopy.name = field.name;
            fieldCopy.itemType = field.itemType;
            fieldCopy.value = field.value;
            fieldCopy.enableValue = field.enableValue;
            fieldCopy.additionalValues = field.additionalValues != null ? new HashMap<>(field.additionalValues) : null;
            copy.pdfFormFields.add(fieldCopy);
        }
        return copy;
    }
}
