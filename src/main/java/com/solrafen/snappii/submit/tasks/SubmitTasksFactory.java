package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Makes the steps of a form's submit: the prepare steps that ready its values, and a submit step
 * for each of its actions that the app runs (data source actions and shared report actions).
 */
public final class SubmitTasksFactory {
    private SubmitTasksFactory() {
    }

    /**
     * The files that the values name on the device are uploaded first when an action sends the
     * form to the server, or always with uploadAlways; a form written only to the device's data
     * sources keeps its files' paths.
     */
    public static List<FormPrepareTask> createPrepareTasks(UploadProgressListener listener, SFormValue formValue,
                                                           FormSubmitTaskRecord.Actions actions, boolean uploadAlways) {
        if (uploadAlways || sendsToServer(actions.getList())) {
            List<FormPrepareTask> tasks = new ArrayList<>();
            tasks.add(new UploadFilesTask(listener, formValue));
            return tasks;
        }
        return Collections.emptyList();
    }

    /**
     * One step for each action of the record, in the actions' order; an action of a kind the app
     * doesn't run gets none.
     */
    public static List<FormSubmitTask> createSubmitTasks(boolean pendingQueriesAllowed, FormSubmitTaskRecord record,
                                                         UniversalForm formControl) {
        Config config = SnappiiApplication.getConfig();
        List<FormSubmitTask> tasks = new ArrayList<>();
        for (FormAction action : record.getActions().getList()) {
            if (action.isDataSourceAction()) {
                tasks.add(new SendToDatasourceTask(config, action, record.getFormValue(), pendingQueriesAllowed));
            } else if (action.isSharedReportAction()) {
                tasks.add(new ShareReportTask(action, record.getFormValue(), formControl.getControlId()));
            }
        }
        return tasks;
    }

    /**
     * Whether an action sends the form to the server: a report, a custom operation, or a write to
     * a data source that the device doesn't keep (one the config doesn't name is the server's).
     */
    private static boolean sendsToServer(List<FormAction> actions) {
        Config config = SnappiiApplication.getConfig();
        for (FormAction action : actions) {
            if (action.isSharedReportAction()) {
                return true;
            }
            if (action.isDataSourceAction()) {
                DataSource dataSource = config != null ? config.getDataSourceById(action.getDataSourceId()) : null;
                if (action.isUseCommandMode() || dataSource == null || dataSource.isRemote()) {
                    return true;
                }
            }
        }
        return false;
    }
}
