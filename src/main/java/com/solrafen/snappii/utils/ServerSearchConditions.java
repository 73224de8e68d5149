package com.solrafen.snappii.utils;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * The conditions that a server-side search of a data source's rows applies. A condition's value
 * may name a value of the form by its tag ({@code <Name>}); the form's values are kept by the key
 * of its window, and put in before the search is sent.
 */
public class ServerSearchConditions {
    @SerializedName("whereItems")
    public List<WhereItem> whereItems = new ArrayList<>();
    /**
     * Further parameters that the search sends with its request, by name; a value may name a
     * value of the form by its tag, as a condition's value does.
     */
    @SerializedName("requestParams")
    public Map<String, String> requestParams = new HashMap<>();

    private transient Map<String, HashMap<String, SValue>> filterValues;

    /**
     * The names that the conditions' values name by tags, each once.
     */
    public List<String> getVariables() {
        Set<String> variables = new LinkedHashSet<>();
        if (whereItems != null) {
            for (WhereItem item : whereItems) {
                for (String value : item.getQueryVars().values()) {
                    if (value != null) {
                        Matcher matcher = FormulasEngine.variablesPattern.matcher(value);
                        while (matcher.find()) {
                            variables.add(matcher.group(1));
                        }
                    }
                }
            }
        }
        return new ArrayList<>(variables);
    }

    public void setFilterValues(HashMap<String, SValue> values, String filterKey) {
        if (filterValues == null) {
            filterValues = new HashMap<>();
        }
        filterValues.put(filterKey, values);
    }

    public HashMap<String, SValue> getFilterValues(String filterKey) {
        return filterValues != null ? filterValues.get(filterKey) : null;
    }

    public void clearFilterValues() {
        filterValues = null;
    }

    /**
     * Whether every name that the conditions use has a value, not empty, for the key.
     */
    public boolean isFilterReady(String filterKey) {
        List<String> variables = getVariables();
        if (variables.isEmpty()) {
            return true;
        }
        HashMap<String, SValue> values = getFilterValues(filterKey);
        if (values == null) {
            return false;
        }
        for (String variable : variables) {
            SValue value = values.get(variable);
            if (value == null || StringUtils.isBlank(value.getTextValue()) && StringUtils.isBlank(value.toString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A copy whose conditions have the key's values in place of the tags; a tag without a value
     * becomes empty.
     */
    public ServerSearchConditions replaceVariables(String filterKey) {
        HashMap<String, SValue> values = getFilterValues(filterKey);
        ServerSearchConditions replaced = new ServerSearchConditions();
        if (whereItems != null) {
            for (WhereItem item : whereItems) {
                WhereItem copy = new WhereItem(item.getField(), item.getCondition(),
                        replace(item.getQueryVars().get("from"), values), item.getOperator());
                if (item.getQueryVars().containsKey("to")) {
                    copy.setQueryVarValue("to", replace(item.getQueryVars().get("to"), values));
                }
                replaced.whereItems.add(copy);
            }
        }
        if (requestParams != null) {
            for (Map.Entry<String, String> param : requestParams.entrySet()) {
                replaced.requestParams.put(param.getKey(), replace(param.getValue(), values));
            }
        }
        return replaced;
    }

    /**
     * Adds the conditions, with the key's values in place of the tags, to the query's where items.
     */
    public void assignToQuery(String filterKey, SelectDataQuery query) {
        query.getWhereItems().addAll(replaceVariables(filterKey).whereItems);
    }

    private static String replace(String text, Map<String, SValue> values) {
        if (text == null) {
            return null;
        }
        Matcher matcher = FormulasEngine.variablesPattern.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            SValue value = values != null ? values.get(matcher.group(1)) : null;
            String replacement = "";
            if (value != null) {
                replacement = StringUtils.isNotEmpty(value.getTextValue()) ? value.getTextValue() : value.toString();
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
