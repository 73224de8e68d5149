package com.solrafen.snappii.database.query;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes the rows that a select query matches.
 */
public class RemoveDataQuery {
    private final SelectDataQuery query;

    public RemoveDataQuery(SelectDataQuery query) {
        this.query = query;
    }

    public SelectDataQuery getQuery() {
        return query;
    }

    /**
     * Removes the data source's rows whose field holds one of the values; with no values, no row
     * (every row has a primary key, and none is empty).
     */
    public static RemoveDataQuery createForValues(int dataSourceId, String fieldId, List<String> values) {
        DataField field = new DataField();
        field.setId(fieldId);
        List<WhereItem> where = new ArrayList<>();
        for (String value : values) {
            where.add(new WhereItem(field, AdvancedSearchCondition.EQUALS, value, "OR"));
        }
        if (where.isEmpty()) {
            DataField keyField = new DataField();
            keyField.setId(DataField.PRIMARY_KEY);
            where.add(new WhereItem(keyField, AdvancedSearchCondition.EQUALS, "", "AND"));
        }
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setWhereItems(where);
        return new RemoveDataQuery(query);
    }
}
