package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.snappii.library.pdf.overlay.CheckboxPdfOverlay;
import com.snappii.library.pdf.overlay.PdfOverlay;
import com.snappii.library.pdf.overlay.RadioPdfOverlay;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.asynctask.SharedReportDownloadTask;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PdfFormDataMapping;
import com.solrafen.snappii.config.controls.SubmitButton;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.dynamic.ListInputAddEditForm;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.payments.paypal.PayPalCheckout;
import com.solrafen.snappii.submit.AsyncFormSubmit;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.ui.listeners.SharedReportListener;
import com.solrafen.snappii.ui.view.PDFForms.FieldType;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.ui.view.pdf.PdfFormOverlays;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

/**
 * Submits the form that the button is on: the submit is kept on the device, then its actions run
 * with the form's dialog (offline, it waits to be sent). Once they ran, the user is told the
 * form's message or what failed, the form's reports open, and a form that closes after its submit
 * closes. The inputs that keep a history keep the values sent. A payment form's submit pays for its
 * items through PayPal instead, and a table's row form puts its row into the table instead. An
 * address or card input's add form makes its saved entry the input's value. A PDF form's fields
 * take what the overlays over its inputs show before it is sent.
 */
public class SubmitButtonListener implements Executor {
    private final SubmitButton button;
    private final View parentView;

    public SubmitButtonListener(SubmitButton button, View parentView) {
        this.button = button;
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        if (!(parentView instanceof FormView)) {
            Timber.e("Submit button " + button.getControlId() + " is not on a form");
            return;
        }
        FormView formView = (FormView) parentView;
        Control control = SnappiiApplication.getConfig().getControlById(formView.getFormControlId());
        if (!(control instanceof UniversalForm)) {
            Timber.e("No form to submit: " + formView.getFormControlId());
            return;
        }
        final UniversalForm form = (UniversalForm) control;
        final SFormValue formValue = formView.getFormValue();
        final Context context = parentView.getContext();
        if (form instanceof PdfFormControl) {
            fillPdfFields((PdfFormControl) form, formView.getPdfOverlays(), (SPdfFormValue) formValue.getValueByControlId(form.getControlId()));
        }
        if (form instanceof PaymentControl && context instanceof Activity) {
            new PayPalCheckout((Activity) context, (PaymentControl) form, formValue).execute();
            return;
        }
        if (form instanceof ListInputAddEditForm && ((ListInputAddEditForm) form).getListInputControl() instanceof AbstractTableInput) {
            // the save button's own value is no cell of the row
            formValue.getValues().remove(formValue.getValueByControlId(button.getControlId()));
            putRowIntoTable(formValue, ((ListInputAddEditForm) form).getListInputControl().getControlId());
            SnappiiApplication.getFormManager().popForm();
            return;
        }
        FormSubmitTaskRecord record = SubmitUtils.compileSubmitTask(form, formValue, SubmitUtils.getFormAction(form));
        try {
            SubmitUtils.saveFormSubmissionTask(context, record);
        } catch (SQLException e) {
            Timber.e(e, "The submit could not be kept");
            Toast.makeText(context, failureMessage(new ArrayList<String>()), Toast.LENGTH_LONG).show();
            return;
        }
        for (int i = 0; i < formView.getChildCount(); i++) {
            if (formView.getChildAt(i) instanceof SEditTextView) {
                SEditTextView input = (SEditTextView) formView.getChildAt(i);
                InputHistoryManager.addInputHistory(input.getControlId(), input);
            }
        }
        new AsyncFormSubmit(context, record, false, new SharedReportListener() {
            @Override
            public void shareReportReceived(List<SharedReport> reports) {
                // the form's reports are kept and opened, as the user is there to see them
                for (SharedReport report : reports) {
                    if (report.formId == null) {
                        report.formId = form.getControlId();
                    }
                    new SharedReportDownloadTask(context, report, EnumSet.of(SharedReport.Action.SAVE, SharedReport.Action.VIEW), true)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }) {
            @Override
            public void onFormSubmitted(List<ActionResult> results) {
                showResults(context, form, formValue, results);
            }
        }.execute();
    }

    /**
     * A table's row form is saved into the table of the form that it was opened from: a new row
     * joins it, an edited one takes the place of the row that it copies.
     */
    private static void putRowIntoTable(SFormValue row, String tableId) {
        SFormValue parent = row.getParentValue();
        SValue kept = parent.getValueByControlId(tableId);
        STableInputValue table;
        if (kept instanceof STableInputValue) {
            table = (STableInputValue) kept;
        } else {
            table = new STableInputValue();
            table.setControlId(tableId);
        }
        int edited = table.getRows().indexOf(row.getEditedRow());
        if (edited >= 0) {
            table.getRows().set(edited, row);
        } else {
            table.getRows().add(row);
        }
        table.setEmpty(false);
        parent.addControlValue(table);
    }

    /**
     * An address or card input's saved entry becomes the input's value on the form that its add
     * form was opened from: its fields' texts, an address with its parts too.
     */
    private static void putEntryIntoInput(ListInputAddEditForm form, SFormValue entry) {
        AbstractListInput input = form.getListInputControl();
        SValue saved = input instanceof AddressInput ? new SAddressInputValue(DataSourceUtils.getDatasourceValues(
                SnappiiApplication.getConfig(), form.getDataSourceAction().getDataSourceId(), entry.getValues())) : new SValue();
        saved.setControlId(input.getControlId());
        List<String> texts = new ArrayList<>();
        for (Control control : input.getControls()) {
            SValue field = entry.getValueByControlId(control.getControlId());
            if (field != null && StringUtils.isNotBlank(field.toString())) {
                texts.add(field.toString());
            }
        }
        saved.setTextValue(StringUtils.join(texts, ", "));
        saved.setEmpty(texts.isEmpty());
        entry.getParentValue().addControlValue(saved);
    }

    /**
     * The PDF's fields: the name and value of the overlay over each mapped input of the page; a
     * check box or radio button is on when its value is "true".
     */
    private static void fillPdfFields(PdfFormControl pdfForm, PdfFormOverlays overlays, SPdfFormValue value) {
        value.getPdfFormFields().clear();
        if (pdfForm.getPdfFormDataMappings() == null) {
            return;
        }
        for (PdfFormDataMapping mapping : pdfForm.getPdfFormDataMappings().values()) {
            PdfOverlay<?> overlay = overlays.getOverlay(mapping.getInputFieldId());
            if (overlay != null) {
                PdfField field = new PdfField();
                field.name = overlay.getName();
                field.itemType = overlay instanceof RadioPdfOverlay ? FieldType.RADIO : overlay instanceof CheckboxPdfOverlay ? FieldType.CHECKBOX : FieldType.TEXT;
                field.value = Objects.toString(overlay.getValue(), "");
                field.enableValue = Boolean.TRUE.toString();
                value.getPdfFormFields().add(field);
            }
        }
    }

    /**
     * No results: the submit waits until the device is online, as a successful one.
     */
    private static void showResults(Context context, UniversalForm form, SFormValue formValue, List<ActionResult> results) {
        List<String> failures = new ArrayList<>();
        boolean success = true;
        for (ActionResult result : results) {
            if (!result.isSuccess()) {
                success = false;
                if (StringUtils.isNotBlank(result.getResult())) {
                    failures.add(result.getResult());
                }
            }
        }
        if (!success) {
            new AlertDialog.Builder(context)
                    .setMessage(failureMessage(failures))
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), null)
                    .show();
            return;
        }
        if (form instanceof ListInputAddEditForm) {
            putEntryIntoInput((ListInputAddEditForm) form, formValue);
        }
        if (form.isShowMessages() && StringUtils.isNotBlank(form.getSuccessfulSubmitMessage())) {
            Toast.makeText(context, form.getSuccessfulSubmitMessage(), Toast.LENGTH_LONG).show();
        }
        if (form.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.CLOSE) {
            SnappiiApplication.getFormManager().popForm();
        }
    }

    private static String failureMessage(List<String> failures) {
        String message = Utils.getLocalString("submitFailedMessage", "The form could not be submitted.");
        return failures.isEmpty() ? message : message + "\n" + StringUtils.join(failures, "\n");
    }
}
