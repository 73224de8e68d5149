package com.solrafen.snappii.config.controls;

/**
 * A control that shows the rows of a data source.
 */
public interface AdvancedControl extends Control {
    int getDataSourceId();

    /**
     * The form that shows one of the rows.
     */
    String getDetailViewControlId();
}
