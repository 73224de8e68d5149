package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.ui.view.SharedReport;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a form's submit, run once off the UI thread: whether it succeeded, its result (null
 * when it has nothing to tell) and the reports that it made.
 */
public abstract class FormTask {
    private boolean successfullyFinished;
    private ActionResult result;
    private final List<SharedReport> reports = new ArrayList<>();

    public abstract void run();

    public boolean isSuccessfullyFinished() {
        return successfullyFinished;
    }

    protected void setSuccessfullyFinished(boolean successfullyFinished) {
        this.successfullyFinished = successfullyFinished;
    }

    public ActionResult getResult() {
        return result;
    }

    protected void setActionResult(ActionResult result) {
        this.result = result;
    }

    public boolean hasReports() {
        return !reports.isEmpty();
    }

    public List<SharedReport> getReports() {
        return reports;
    }

    protected void addReport(SharedReport report) {
        reports.add(report);
    }
}
