package com.solrafen.snappii.application;

/**
 * Puts what crash reports should tell about the loaded app and its user into the crash reporter.
 */
public interface CrashReportDataMaker {
    void make();
}
