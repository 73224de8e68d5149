package com.solrafen.snappii.ui.view.form;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AutoFillSettings;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Fills a whole form in from the signed-in user's latest row of the data source that its autofill
 * settings name, when they pick the row by no conditions: each control gets the value of its field
 * in that row. Blocks on the data source.
 */
public class FormLevelAutoFiller {

    /**
     * The values of the form's controls that the row has; none without such settings or row.
     */
    public List<SValue> getAutoFillValues(UniversalForm form) {
        List<SValue> values = new ArrayList<>();
        AutoFillSettings settings = form.getAutoFillSettings();
        if (settings == null || settings.getDataSourceId() == null || settings.hasConditions()) {
            return values;
        }
        DatasourceItem row = getUsersLatestRow(settings.getDataSourceId());
        if (row != null && form.getPages() != null) {
            for (SnappiiPage page : form.getPages()) {
                for (Control control : page.getControls()) {
                    SValue value = DataSourceUtils.getValueFromDatasourceItem(row, control);
                    if (value != null) {
                        value.setControlId(control.getControlId());
                        values.add(value);
                    }
                }
            }
        }
        return values;
    }

    private static DatasourceItem getUsersLatestRow(int dataSourceId) {
        DataField userField = new DataField();
        userField.setId(DataField.USER_ID);
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setWhereItems(Collections.singletonList(new WhereItem(userField, AdvancedSearchCondition.EQUALS,
                String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()), "AND")));
        query.setSortOptions(Collections.singletonList(new SortOption(DataField.LAST_UPDATE, false)));
        query.setPageSize(1);
        try {
            List<DatasourceItem> items = DataSourceManager.getInstance().selectSync(query).getItems();
            return items.isEmpty() ? null : items.get(0);
        } catch (Exception e) {
            Timber.e(e, "No row to fill the form from");
            return null;
        }
    }
}
