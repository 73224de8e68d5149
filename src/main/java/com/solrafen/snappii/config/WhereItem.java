package com.solrafen.snappii.config;

import com.solrafen.snappii.database.DataField;

import java.util.HashMap;
import java.util.Map;

/**
 * One condition of a query: a field, how it is compared, the values it is compared with ("from",
 * and "to" for a range), and the operator ("AND" or "OR") that joins it to the conditions before
 * it.
 */
public class WhereItem {
    private final DataField field;
    private final AdvancedSearchCondition condition;
    private final Map<String, String> queryVars = new HashMap<>();
    private final String operator;

    public WhereItem(DataField field, AdvancedSearchCondition condition, String value, String operator) {
        this.field = field;
        this.condition = condition;
        this.operator = operator;
        queryVars.put("from", value);
    }

    public DataField getField() {
        return field;
    }

    public AdvancedSearchCondition getCondition() {
        return condition;
    }

    public Map<String, String> getQueryVars() {
        return queryVars;
    }

    public void setQueryVarValue(String key, String value) {
        queryVars.put(key, value);
    }

    public String getOperator() {
        return operator;
    }
}
