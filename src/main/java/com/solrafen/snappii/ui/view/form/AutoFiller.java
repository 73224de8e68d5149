package com.solrafen.snappii.ui.view.form;

import com.solrafen.snappii.config.controls.AutoFillSettings;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * Finds the row that fills a form in when its autofill settings pick the row by conditions: the
 * conditions' tags take the form's values by control name, kept under the form's key, and the
 * row is the one at the position given among those picked. Blocks on the data source.
 */
public class AutoFiller {
    private final int position;
    private String key;

    public AutoFiller(int position) {
        this.position = position;
    }

    /**
     * The key of the form whose values the conditions take.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The row; null without such settings, while a condition's value is missing, or when no row
     * is there.
     */
    public DatasourceItem getAutoFillItem(UniversalForm form, SFormValue formValue) {
        AutoFillSettings settings = form.getAutoFillSettings();
        if (settings == null || settings.getDataSourceId() == null || !settings.hasConditions()) {
            return null;
        }
        ServerSearchConditions conditions = settings.getConditions();
        HashMap<String, SValue> named = new HashMap<>();
        for (SValue value : formValue.getValues()) {
            Control control = value != null && value.getControlId() != null ? form.getControlByControlId(value.getControlId()) : null;
            if (control != null && StringUtils.isNotEmpty(control.getName())) {
                named.put(control.getName(), value);
            }
        }
        conditions.setFilterValues(named, key);
        if (!conditions.isFilterReady(key)) {
            return null;
        }
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(settings.getDataSourceId());
        query.setWhereItems(conditions.replaceVariables(key).whereItems);
        query.setStart(position);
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
