package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;

/**
 * Opens a PDF form over the form that it is on. The PDF's value is on the row of the form it is
 * opened from, so that the PDF form's submit updates that row.
 */
public class SPdfButtonFormClick implements Executor {
    private final String controlId;
    private final SFormValue formValue;

    public SPdfButtonFormClick(Context context, String controlId, SFormValue formValue) {
        this.controlId = controlId;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        DatasourceItem item = formValue != null ? formValue.getDatasourceItem() : null;
        SFormValue value = new SFormValue(controlId);
        value.setParentValue(formValue);
        value.setDatasourceItem(item);
        PdfFormControl pdf = PdfFormControl.getPdfControl(SnappiiApplication.getConfig().getControlById(controlId));
        SPdfFormValue pdfValue = SPdfFormValue.createEmpty();
        pdfValue.setControlId(pdf.getControlId());
        pdfValue.setDataSourceItem(item);
        value.addControlValue(pdfValue);
        SnappiiApplication.getFormManager().pushForm(value);
    }
}
