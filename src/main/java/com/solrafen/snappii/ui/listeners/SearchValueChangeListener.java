/*
 * Keeps a search filter value in step with a text field. On every keystroke the current text is
 * written into the WhereItem's query variables under the key given at construction, and for date
 * fields it first goes through DateTimeUtils.formatLocalDateTimeToUTC with the field type.
 */
package com.solrafen.snappii.ui.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.utils.DateTimeUtils;

public class SearchValueChangeListener implements TextWatcher {

    private WhereItem item;
    private String key;

    public SearchValueChangeListener(WhereItem item, String key) {
        this.item = item;
        this.key = key;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only a range condition uses a second bound, so any stale "to" value is dropped whenever
        // the condition is something else.
        if (!AdvancedSearchCondition.RANGE.equals(item.getCondition())) {
            item.getQueryVars().remove("to");
        }
        String fieldType = item.getField().getFieldType();
        if (DateTimeUtils.isDateDataField(fieldType)) {
            item.setQueryVarValue(key, DateTimeUtils.formatLocalDateTimeToUTC(fieldType, s.toString()));
        } else {
            item.setQueryVarValue(key, s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
