package com.solrafen.snappii.config;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.utils.DataSourceEnums;

/**
 * The data source action of a form that adds or edits a row of an advanced control's list: it
 * writes to the control's data source.
 */
public class AdvancedControlAction extends FormAction {

    private AdvancedControlAction(int dataSourceId, DataSourceEnums.SubmissionType submissionType) {
        super("dataSource", dataSourceId, submissionType);
    }

    /**
     * The action for the control's data source (none, 0, without a control); mode 1 adds a row,
     * any other mode updates the row that the form shows.
     */
    public static AdvancedControlAction from(AdvancedControl advancedControl, int mode) {
        int dataSourceId = advancedControl != null ? advancedControl.getDataSourceId() : 0;
        return new AdvancedControlAction(dataSourceId,
                mode == 1 ? DataSourceEnums.SubmissionType.ADD : DataSourceEnums.SubmissionType.UPDATE);
    }
}
