package com.solrafen.snappii.ui.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;

import org.junit.Test;

public class SearchValueChangeListenerTest {
    @Test
    public void typingSetsTheSearchValueAndOnlyARangeKeepsItsUpperBound() {
        DataField name = new Gson().fromJson("{id: 'name', fieldType: 'text'}", DataField.class);
        WhereItem range = new WhereItem(name, AdvancedSearchCondition.RANGE, "a", "AND");
        range.setQueryVarValue("to", "m");
        new SearchValueChangeListener(range, "from").onTextChanged("c", 0, 0, 1);
        assertEquals("c", range.getQueryVars().get("from"));
        assertEquals("m", range.getQueryVars().get("to"));

        WhereItem equals = new WhereItem(name, AdvancedSearchCondition.EQUALS, "a", "AND");
        equals.setQueryVarValue("to", "m");
        new SearchValueChangeListener(equals, "from").onTextChanged("Cocoa", 0, 0, 5);
        assertEquals("Cocoa", equals.getQueryVars().get("from"));
        assertFalse(equals.getQueryVars().containsKey("to"));
    }
}
