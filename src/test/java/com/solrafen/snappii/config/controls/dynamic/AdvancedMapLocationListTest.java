package com.solrafen.snappii.config.controls.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.form.FormView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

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

    /**
     * The first word of each row that the list shows: the product's name.
     */
    private static List<String> shownNames(SAdvancedListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((String) list.getItemAtPosition(i)).split(" \\| ")[0]);
        }
        return names;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    @Test
    public void theListOfAMapShowsTheMapsRowsInItsOrderAndFilter_andIsAFullScreenListOfItsOwn() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        JsonArray products = app.getAsJsonObject("config").getAsJsonArray("tabs").get(1).getAsJsonObject().getAsJsonArray("controls");
        products.add(JsonParser.parseString("{id: 'map_stores', type: 'AdvancedMapControl', title: 'Stores', dataSourceId: 1,"
                        + " sortOptions: [{field: 'price', ascending: false}], simpleSearchFields: ['name'],"
                        + " serverSearchOptions: {whereItems: [{field: {id: 'colors'}, condition: 'EQUALS', queryVars: {from: '<Color>'},"
                        + " operator: 'AND'}]}, frame: {x: 0, y: 440, width: 320, height: 200}}"));
        products.add(JsonParser.parseString("{id: 'in_color', type: 'TextInput', name: 'Color', frame: {x: 0, y: 640, width: 320, height: 40}}"));
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getParentFile());
        AppLoadTest.launch();
        Activity window = StartApp.startNextActivity().get();
        SnappiiApplication.getFormManager().changeTab("tab_products");
        ShadowLooper.idleMainLooper();
        FormView form = ((FormFragment) window.getFragmentManager().findFragmentByTag("mainFragment")).getFormView();
        // the tab's own list shows all the products; the map's shows none until its filter has the color
        SAdvancedListView all = (SAdvancedListView) form.getChildAt(0);
        SAdvancedListView stores = (SAdvancedListView) form.getChildAt(2);
        waitFor(() -> all.getCount() == 3);
        assertEquals("map-to-listmap_stores", stores.getControlId());
        assertEquals(0, stores.getCount());

        // the map's rows, by its filter with the form's values, in its order
        SEditTextView color = (SEditTextView) form.getChildAt(3);
        ((EditText) color.getChildAt(color.getChildCount() - 1)).setText("brown");
        waitFor(() -> stores.getCount() == 2);
        assertEquals("[Coffee, Cocoa]", shownNames(stores).toString());
        // the order the user picks on the list is the map's too
        Config config = SnappiiApplication.getConfig();
        AdvancedMapControl map = (AdvancedMapControl) config.getControlById("map_stores");
        AdvancedMapLocationList list = new AdvancedMapLocationList(map);
        List<SortOption> byName = Collections.singletonList(new SortOption("name", true));
        list.setClientSortOptions(byName);
        assertSame(byName, map.getClientSortOptions());
        stores.refresh();
        waitFor(() -> "[Cocoa, Coffee]".equals(shownNames(stores).toString()));
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(list.getDataSourceId());
        list.getServerSearchOptions().assignToQuery("tab_products", query);
        assertEquals("[Cocoa]", names(list.getSimpleSearchQuery("cocoa", query)).toString());

        // what the list answers itself
        assertSame(list, list.getControl(config));
        assertEquals(ControlType.FULL_SCREEN, list.getControlType());
        assertEquals(Control.ControlView.BUTTON, list.getControlView());
        assertEquals(-1, list.getFrame().getWidth(), 0);
        assertEquals("Stores", list.getTitle());
    }
}
