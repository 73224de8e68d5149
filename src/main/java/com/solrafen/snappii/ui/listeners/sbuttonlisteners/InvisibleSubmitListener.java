package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.submit.AsyncFormSubmit;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.SCustomButtonViewProgressWrapper;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Submits a form that is not shown, on the row of the values that its button is on: each of its
 * inputs gets the row's value, then its default and value formulas run (they may read the
 * button's form as the parent), and its actions run while the button shows its progress. Once
 * they succeeded, the view that lists the rows, if any, shows them again.
 */
public class InvisibleSubmitListener implements Executor {
    private final Context context;
    private final UniversalForm form;
    private final SFormValue formValue;
    private final String key;
    private final SCustomButtonViewProgressWrapper progressView;
    private InvalidateListener invalidateListener;

    /**
     * @param formValue the values of the form that the button is on
     * @param key the key of the window whose filter values the form's formulas read
     */
    public InvisibleSubmitListener(Context context, UniversalForm form, SFormValue formValue, String key,
                                   SCustomButtonViewProgressWrapper progressView) {
        this.context = context;
        this.form = form;
        this.formValue = formValue;
        this.key = key;
        this.progressView = progressView;
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    @Override
    public void execute() {
        final SFormValue value = new SFormValue(form.getControlId());
        value.setKey(key);
        value.setParentValue(formValue);
        DatasourceItem item = formValue != null ? formValue.getDatasourceItem() : null;
        value.setDatasourceItem(item);
        List<Control> controls = form.getControls() != null ? form.getControls() : new ArrayList<Control>();
        for (Control control : controls) {
            value.addControlValue(SValueFactory.createControlValue(control, item));
        }
        ValueKeeper keeper = new ValueKeeper(value);
        DefaultValueFormulasManager defaults = new DefaultValueFormulasManager(controls, value);
        defaults.setDefaultValueRecalculatedListener(keeper);
        defaults.recalculateAll();
        ControlValueFormulasManager formulas = new ControlValueFormulasManager(controls, value);
        formulas.setKey(key);
        formulas.setValueRecalculatedListener(keeper);
        formulas.recalculateAll();

        FormSubmitTaskRecord record = SubmitUtils.compileSubmitTask(form, value, SubmitUtils.getFormAction(form));
        try {
            SubmitUtils.saveFormSubmissionTask(context, record);
        } catch (SQLException e) {
            Timber.e(e, "The invisible form's submit could not be kept");
            return;
        }
        progressView.setLoadingIndicator(true);
        new AsyncFormSubmit(context, record, true) {
            @Override
            public void onFormSubmitted(List<ActionResult> results) {
                progressView.setLoadingIndicator(false);
                boolean success = true;
                for (ActionResult result : results) {
                    success &= result.isSuccess();
                }
                if (!success) {
                    Toast.makeText(context, Utils.getLocalString("submitFailedMessage", "The form could not be submitted."),
                            Toast.LENGTH_LONG).show();
                } else if (invalidateListener != null) {
                    invalidateListener.onInvalidate();
                }
            }
        }.execute();
    }

    /**
     * Puts what the formulas compute in the values to submit.
     */
    private static class ValueKeeper implements ControlValueFormulasManager.OnValueRecalculatedListener,
            ControlValueFormulasManager.OnDefaultValueRecalculatedListener {
        private final SFormValue value;

        ValueKeeper(SFormValue value) {
            this.value = value;
        }

        @Override
        public void valueRecalculated(String controlId, SValue result) {
            result.setEmpty(result.getTextValue() == null || result.getTextValue().isEmpty());
            value.addControlValue(result);
        }

        @Override
        public void defaultValueRecalculated(String controlId, SValue result) {
            valueRecalculated(controlId, result);
        }
    }
}
