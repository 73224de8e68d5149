package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.utils.ServerSearchConditions;

/**
 * How a form fills itself in before it shows: from a row of the data source named. Without
 * conditions, the row is the signed-in user's latest; with them, the row that they pick, their
 * tags naming the form's values by control name.
 */
public class AutoFillSettings {
    @SerializedName("dataSourceId")
    private Integer dataSourceId;
    @SerializedName("conditions")
    private ServerSearchConditions conditions;

    /**
     * Null for a form that doesn't fill itself in.
     */
    public Integer getDataSourceId() {
        return dataSourceId;
    }

    /**
     * Whether the row is picked by conditions on the form's values.
     */
    public boolean hasConditions() {
        return conditions != null && conditions.whereItems != null && !conditions.whereItems.isEmpty();
    }

    public ServerSearchConditions getConditions() {
        return conditions;
    }
}
