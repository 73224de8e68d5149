package com.solrafen.snappii.ui.listeners;

import com.solrafen.snappii.ui.view.SharedReport;

import java.util.List;

/**
 * Is given the reports that a form's submit made.
 */
public interface SharedReportListener {
    void shareReportReceived(List<SharedReport> reports);
}
