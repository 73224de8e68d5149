package com.solrafen.snappii.utils;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.values.SFormValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Makes, keeps and drops the records of form submits on the device.
 */
public final class SubmitUtils {
    private SubmitUtils() {
    }

    /**
     * The actions that submitting the form runs, as a list of its own.
     */
    public static List<FormAction> getFormAction(UniversalForm formControl) {
        List<FormAction> actions = formControl.getActions();
        return actions != null ? new ArrayList<>(actions) : new ArrayList<FormAction>();
    }

    /**
     * A record of a submit of the values with the actions, not kept yet. A form that the config
     * doesn't hold is kept whole in the record.
     */
    public static FormSubmitTaskRecord compileSubmitTask(UniversalForm formControl, SFormValue formValue, List<FormAction> actions) {
        Config config = SnappiiApplication.getConfig();
        boolean inConfig = config != null && config.getControlById(formControl.getControlId()) == formControl;
        return new FormSubmitTaskRecord(formControl, !inConfig, formValue, actions);
    }

    /**
     * Keeps the record on the device until its actions have run.
     */
    public static void saveFormSubmissionTask(Context context, FormSubmitTaskRecord record) throws SQLException {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            helper.create(record);
        } finally {
            helper.close();
        }
    }

    /**
     * The form of a kept submit: the one kept in it, or the config's form of its id; null when
     * the config has no such form.
     */
    public static UniversalForm getUniversalFormFromRecord(FormSubmitTaskRecord record) {
        UniversalForm kept = record.getKeptForm();
        if (kept != null) {
            return kept;
        }
        Config config = SnappiiApplication.getConfig();
        Control control = config != null ? config.getControlById(record.getFormControlId()) : null;
        return control instanceof UniversalForm ? (UniversalForm) control : null;
    }

    /**
     * Drops the kept submit; a failure is only logged.
     */
    public static void removeFormSubmissionTask(Context context, long recordId) {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            helper.deleteById(recordId);
        } catch (SQLException e) {
            Timber.e(e);
        } finally {
            helper.close();
        }
    }
}
