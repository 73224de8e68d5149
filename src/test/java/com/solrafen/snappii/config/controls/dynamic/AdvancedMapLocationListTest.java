package com.solrafen.snappii.config.controls.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.values.SValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdvancedMapLocationListTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static List<String> names(SelectDataQuery query) throws Exception {
        List<String> names = new ArrayList<>();
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
            names.add(item.getRawValues().get("name"));
        }
        return names;
    }

    @Test
    public void theListOfAMapHasTheMapsRowsInItsOrderAndFilter_andIsAFullScreenListOfItsOwn() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        app.getAsJsonObject("config").getAsJsonArray("tabs").get(1).getAsJsonObject().getAsJsonArray("controls")
                .add(JsonParser.parseString("{id: 'map_stores', type: 'AdvancedMapControl', title: 'Stores', dataSourceId: 1,"
                        + " sortOptions: [{field: 'price', ascending: false}], simpleSearchFields: ['name'],"
                        + " serverSearchOptions: {whereItems: [{field: {id: 'colors'}, condition: 'EQUALS', queryVars: {from: '<Color>'},"
                        + " operator: 'AND'}]}, frame: {x: 0, y: 440, width: 320, height: 200}}"));
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getParentFile());
        AppLoadTest.launch();
        Config config = SnappiiApplication.getConfig();
        AdvancedMapControl map = (AdvancedMapControl) config.getControlById("map_stores");
        AdvancedMapLocationList list = new AdvancedMapLocationList(map);

        // what the list answers itself
        assertSame(list, list.getControl(config));
        assertEquals("map-to-listmap_stores", list.getControlId());
        assertEquals(ControlType.FULL_SCREEN, list.getControlType());
        assertEquals(Control.ControlView.BUTTON, list.getControlView());
        assertEquals(-1, list.getFrame().getWidth(), 0);
        assertEquals("Stores", list.getTitle());

        // the map's rows, by its filter with the form's values, in its order
        HashMap<String, SValue> values = new HashMap<>();
        SValue color = new SValue("in_color");
        color.setTextValue("brown");
        values.put("Color", color);
        assertFalse(list.isFilterReady("form"));
        list.setFilterValues(values, "form");
        assertTrue(map.isFilterReady("form"));
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(list.getDataSourceId());
        query.setSortOptions(list.getSortOptions());
        list.getServerSearchOptions().assignToQuery("form", query);
        assertEquals("[Coffee, Cocoa]", names(query).toString());
        assertEquals("[Cocoa]", names(list.getSimpleSearchQuery("cocoa", query)).toString());

        // the order the user picks on the list is the map's too
        List<SortOption> byName = Collections.singletonList(new SortOption("name", true));
        list.setClientSortOptions(byName);
        assertSame(byName, map.getClientSortOptions());
    }
}
