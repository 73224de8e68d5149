/*
 * Tests the list that an advanced map control puts on a form, using ServerRule's example app with
 * extra controls added to the Products tab's config before launch. The first test checks that the
 * map's list applies its server filter fed by a form input, its sort options, a client-side sort
 * and its simple search. The second test taps rows to open a detail view and the generated update
 * form, searches by a price range, saves a change to the server, and adds a row. The helpers read
 * names from a query or from the shown rows, and find views in the tree by text or control id.
 * waitFor is used because the lists load asynchronously.
 */
package com.solrafen.snappii.config.controls.dynamic;

import static com.solrafen.snappii.StartApp.waitFor;
import static com.solrafen.snappii.StartApp.fields;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import org.robolectric.shadows.ShadowAlertDialog;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SLabelView;
import android.widget.TextView;
import android.view.ViewGroup;
import android.view.View;
import android.app.AlertDialog;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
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

@RunWith(RobolectricTestRunner.class)
public class AdvancedMapLocationListTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Runs the query synchronously and collects the raw "name" values in row order.
     */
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
        // Starts after the header views, so that only data rows are read. Each item is expected to
        // be a String whose fields are joined by " | ". For example, "Cocoa | ..." gives "Cocoa".
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            names.add(((String) list.getAdapter().getItem(i)).split(" \\| ")[0]);
        }
        return names;
    }

    private static FormView form(Activity window) {
        // Idles the main looper first, so that a pending form change is on screen before the
        // current form is taken.
        ShadowLooper.idleMainLooper();
        return StartApp.form(window);
    }

    /**
     * The views in the view whose text or control id is given.
     */
    private static List<View> find(View view, String textOrId) {
        List<View> found = new ArrayList<>();
        // Searches depth first. A group's matching descendants are added before the group itself.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), textOrId));
            }
        }
        // && binds tighter than ||, so each of the three clauses pairs its own type test with its
        // own comparison. SEditTextView is tested on its own clause.
        if (view instanceof TextView && textOrId.equals(((TextView) view).getText().toString())
                || view instanceof SView && textOrId.equals(((SView) view).getControlId())
                || view instanceof SEditTextView && textOrId.equals(((SEditTextView) view).getControlId())) {
            found.add(view);
        }
        return found;
    }

    @Test
    public void theListOfAMapShowsTheMapsRowsInItsOrderAndFilter() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        // These are the controls of the config's second tab.
        JsonArray products = app.getAsJsonObject("config").getAsJsonArray("tabs").get(1).getAsJsonObject().getAsJsonArray("controls");
        // The map reads data source 1, sorts by price descending and searches by name. Its server
        // filter keeps rows whose colors equal the form's Color value, which the query var takes
        // from '<Color>'.
        products.add(JsonParser.parseString("{id: 'map_stores', type: 'AdvancedMapControl', title: 'Stores', dataSourceId: 1,"
                        + " sortOptions: [{field: 'price', ascending: false}], simpleSearchFields: ['name'],"
                        + " serverSearchOptions: {whereItems: [{field: {id: 'colors'}, condition: 'EQUALS', queryVars: {from: '<Color>'},"
                        + " operator: 'AND'}]}, frame: {x: 0, y: 440, width: 320, height: 200}}"));
        // This is the input named Color that the map's filter reads.
        products.add(JsonParser.parseString("{id: 'in_color', type: 'TextInput', name: 'Color', frame: {x: 0, y: 640, width: 320, height: 40}}"));
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getParentFile());
        AppLoadTest.launch();
        Activity window = StartApp.startNextActivity().get();
        SnappiiApplication.getFormManager().changeTab("tab_products");
        ShadowLooper.idleMainLooper();
        FormView form = StartApp.form(window);
        // the tab's own list shows all the products; the map's shows none until its filter has the color
        SAdvancedListView all = (SAdvancedListView) form.getChildAt(0);
        SAdvancedListView stores = (SAdvancedListView) form.getChildAt(2);
        waitFor(() -> all.getCount() == 3);
        // The list built for a map gets the map's id with "map-to-list" in front.
        assertEquals("map-to-listmap_stores", stores.getControlId());
        // With Color still empty, the filter matches no rows.
        assertEquals(0, stores.getCount());

        // the map's rows, by its filter with the form's values, in its order
        SEditTextView color = (SEditTextView) form.getChildAt(3);
        ((EditText) color.getChildAt(color.getChildCount() - 1)).setText("brown");
        // "brown" matches Coffee and Cocoa. Price descending puts Coffee (7.25) before Cocoa (5),
        // the prices implied by DataSourceTest's SUM 12.25 and MIN 5.
        waitFor(() -> stores.getCount() == 2);
        assertEquals("[Coffee, Cocoa]", shownNames(stores).toString());
        // the order the user picks on the list is the map's too
        AdvancedMapControl map = (AdvancedMapControl) SnappiiApplication.getConfig().getControlById("map_stores");
        // This is a new instance for the same map control. After refresh, the shown list follows
        // its client sort, so the test expects the sort to be shared with the list on screen.
        AdvancedMapLocationList list = new AdvancedMapLocationList(map);
        List<SortOption> byName = Collections.singletonList(new SortOption("name", true));
        list.setClientSortOptions(byName);
        stores.refresh();
        // Name ascending puts Cocoa before Coffee.
        waitFor(() -> "[Cocoa, Coffee]".equals(shownNames(stores).toString()));
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(list.getDataSourceId());
        // Applies the map's server filter, read with the tab_products form's values, to the query.
        list.getServerSearchOptions().assignToQuery("tab_products", query);
        // The search text is lower case and still finds Cocoa, so the test expects case to be
        // ignored.
        assertEquals("[Cocoa]", names(list.getSimpleSearchQuery("cocoa", query)).toString());
    }

    @Test
    public void aRowsTapOpensItsDetailViewOrUpdateFormWhoseSaveChangesTheRow_theSearchPicksTheRows() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        JsonArray fields = app.getAsJsonObject("config").getAsJsonArray("dataSources").get(0).getAsJsonObject().getAsJsonArray("fields");
        // Field 0 gets the display name "Product name", which the update form's first label must
        // show.
        fields.get(0).getAsJsonObject().addProperty("name", "Product name");
        fields.add(JsonParser.parseString("{id: 'secret', hidden: true}"));
        JsonArray products = app.getAsJsonObject("config").getAsJsonArray("tabs").get(1).getAsJsonObject().getAsJsonArray("controls");
        // Rows of the tab's own list then open form_product as their detail view.
        products.get(0).getAsJsonObject().addProperty("detailViewControlId", "form_product");
        products.add(JsonParser.parseString("{id: 'form_product', type: 'UniversalForm', title: 'Product', controls: [{id: 'in_product',"
                + " type: 'TextInput', fieldId: {id: 'name'}, frame: {x: 10, y: 10, width: 300, height: 40}}]}"));
        // Empty permission objects for update and add are expected to give the map's list an
        // update form on tap and an Add button. showAdvancedSearchButton gives the Search button
        // used below.
        products.add(JsonParser.parseString("{id: 'map_stores', type: 'AdvancedMapControl', dataSourceId: 1, updatePermission: {},"
                + " addPermission: {}, showAdvancedSearchButton: true, frame: {x: 0, y: 440, width: 320, height: 300}}"));
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getParentFile());
        AppLoadTest.launch();
        Activity window = StartApp.startNextActivity().get();
        SnappiiApplication.getFormManager().changeTab("tab_products");
        SAdvancedListView all = (SAdvancedListView) form(window).getChildAt(0);
        waitFor(() -> all.getCount() == 3);

        // the row's detail view shows the row
        all.performItemClick(null, 1, 0);
        assertEquals("Coffee", ((SEditTextView) find(form(window), "in_product").get(0)).getText());
        // Popping the detail form returns to the tab, and the tab's form is looked up again
        // because form(window) returns the current one.
        SnappiiApplication.getFormManager().popForm();
        SAdvancedListView stores = (SAdvancedListView) form(window).getChildAt(2);
        waitFor(() -> shownNames(stores).size() == 3);

        // the search's range of prices picks the rows
        find(stores, "Search").get(0).performClick();
        List<EditText> search = fields(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertEquals("price \u2264", search.get(2).getHint().toString());
        search.get(2).setText("6");
        search.get(1).setText("4.6");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // From 4.6 to 6, Green tea (4.5) is below the range and Coffee (7.25) above it, so only
        // Cocoa (5) is left.
        waitFor(() -> "[Cocoa]".equals(shownNames(stores).toString()));

        // the update form that the app builds: a label and an input for each field shown, on the row
        stores.performItemClick(null, stores.getHeaderViewsCount(), 0);
        FormView update = form(window);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < update.getChildCount(); i++) {
            if (update.getChildAt(i) instanceof SLabelView) {
                labels.add(((SLabelView) update.getChildAt(i)).getText().toString());
            }
        }
        // One label per field that is not hidden, in the data source's order. Field 0 shows its
        // display name, and the others show their ids.
        assertEquals("[Product name, price, added, inStock, store, photo, colors]", labels.toString());
        // The input's control id is the list's id, then "-update-", the field id and "-input".
        SEditTextView name = (SEditTextView) find(update, "map-to-listmap_stores-update-name-input").get(0);
        assertEquals("Cocoa", name.getText());
        fields(name).get(0).setText("Dark cocoa");
        find(update, "Save").get(0).performClick();
        // The server's row at index 2 is the Cocoa row, and saving must rename it there.
        waitFor(() -> "Dark cocoa".equals(server.server().rows(42, 1).get(2).get("name").getAsString()));
        // the form closes, and the list shows the changed row
        waitFor(() -> "tab_products".equals(form(window).getParentControlId()));
        // The list is looked up again because the tab's form is built anew after the update form
        // closes.
        SAdvancedListView again = (SAdvancedListView) form(window).getChildAt(2);
        waitFor(() -> "[Dark cocoa]".equals(shownNames(again).toString()));

        // the add form adds a row
        find(again, "Add").get(0).performClick();
        fields(find(form(window), "map-to-listmap_stores-add-name-input").get(0)).get(0).setText("Mate");
        find(form(window), "Save").get(0).performClick();
        // The added row is appended as the server's fourth row.
        waitFor(() -> server.server().rows(42, 1).size() == 4);
        assertEquals("Mate", server.server().rows(42, 1).get(3).get("name").getAsString());
    }
}
