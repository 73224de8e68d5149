/*
 * Tests DataSourceManager against ServerRule's example products in data source 1. It checks that
 * selects are filtered, bracketed, sorted, paged and aggregated, with values typed by field, and
 * it checks mapping those values to input controls and that copies stay independent. It also
 * checks add, update and soft remove of server rows, and that an error reaches an async handler.
 * Finally, it checks that an unknown data source gives an error result, and that with the server
 * stopped a query asked before is answered from the earlier reply while a new one throws
 * NetworkException.
 */
package com.solrafen.snappii.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.DataMapping;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.values.SBooleanValue;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SNumericValue;
import com.solrafen.snappii.values.SValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * A DataField with only its id set is enough for the where items here.
     */
    private static DataField field(String id) {
        DataField field = new DataField();
        field.setId(id);
        return field;
    }

    /**
     * With no where items, the query selects every row of data source 1.
     */
    private static SelectDataQuery products(WhereItem... where) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(1);
        query.setWhereItems(Arrays.asList(where));
        return query;
    }

    @Test
    public void selectsAreFilteredSortedPagedAndTyped() throws Exception {
        AppLoadTest.launch();
        // RANGE takes "5" as its lower bound, and the query var "to" sets the upper bound of 8.
        WhereItem price = new WhereItem(field("price"), AdvancedSearchCondition.RANGE, "5", "AND");
        price.setQueryVarValue("to", "8");
        // "BROWN" is upper case while the stored colour is matched elsewhere as "brown", so the
        // test expects case to be ignored.
        SelectDataQuery query = products(new WhereItem(field("colors"), AdvancedSearchCondition.EQUALS, "BROWN", "AND"), price);
        query.setSortOptions(Collections.singletonList(new SortOption("price", false)));
        query.setPageSize(1);
        query.setAggregates(new Aggregates().add("total", new AggregateFunction("SUM", "price"))
                .add("cheapest", new AggregateFunction("MIN", "price")));

        DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
        assertTrue(result.isSuccess());
        // The total counts every match (Coffee and Cocoa), while the page size of 1 returns only
        // the first. The aggregates cover all matches: SUM 12.25 and MIN 5 mean Coffee is 7.25 and
        // Cocoa 5.
        assertEquals(2, result.getTotal());
        assertEquals(1, result.getItems().size());
        DatasourceItem coffee = result.getItems().get(0);
        assertEquals("Coffee", coffee.getValues().get("name").getTextValue());
        assertEquals("12.25", result.getAggregates().getValues().get("total").getTextValue());
        assertEquals("5", result.getAggregates().getValues().get("cheapest").getTextValue());

        // the second page, and brackets with OR
        query.setStart(1);
        assertEquals("Cocoa", DataSourceManager.getInstance().selectSync(query).getItems().get(0).getValues().get("name").getTextValue());
        // The brackets group green OR brown, which matches Green tea plus Coffee and Cocoa for a
        // total of 3.
        assertEquals(3, DataSourceManager.getInstance().selectSync(products(
                new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"),
                new WhereItem(field("colors"), AdvancedSearchCondition.EQUALS, "green", "AND"),
                new WhereItem(field("colors"), AdvancedSearchCondition.EQUALS, "brown", "OR"),
                new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"))).getTotal());

        DatasourceItem tea = DataSourceManager.getInstance().selectSync(products(
                new WhereItem(field("name"), AdvancedSearchCondition.EQUALS, "Green tea", "AND"))).getItems().get(0);
        Map<String, SValue> values = tea.getValues();
        assertTrue(values.get("price") instanceof SNumericValue);
        assertEquals("4.5", values.get("price").getTextValue());
        // Set to UTC before reading the year, so the local time zone cannot shift a date near the
        // year's edge.
        Calendar added = ((SCalendarValue) values.get("added")).getCalendar();
        added.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(2024, added.get(Calendar.YEAR));
        assertEquals("true", ((SBooleanValue) values.get("inStock")).getTextValue());
        assertEquals(52.2297, ((SLocationValue) values.get("store")).getLatitude(), 0);
        assertEquals("http://127.0.0.1/files/tea.png", ((SImageValue) values.get("photo")).getPath());
        assertFalse(tea.isSnappiiIsDeleted());
        assertEquals(tea.getRawValues().get(DataField.PRIMARY_KEY), tea.getPrimaryKey());

        List<DataMapping> mappings = new Gson().fromJson("[{fieldId:'colors',inputFieldId:'in_colors'},{fieldId:'name',inputFieldId:'in_name'}]",
                new TypeToken<List<DataMapping>>() {
                }.getType());
        Map<String, SValue> found = new HashMap<>();
        // Each mapping turns a field's value into a value whose control id is the input id. The
        // colors field becomes a list value holding {"green"}.
        for (SValue value : DataSourceUtils.getSValues(1, mappings, values)) {
            found.put(value.getControlId(), value);
        }
        assertEquals(Collections.singleton("green"), ((SListValue) found.get("in_colors")).getData());
        assertEquals("Green tea", found.get("in_name").getTextValue());

        // a change to a copy of the row's values leaves the row as it was
        SListValue picked = new SListValue();
        picked.getData().add("green");
        values.put("picked", picked);
        ((SListValue) DataSourceUtils.getValueFromDSByFiledId(tea, "picked")).getData().add("red");
        ((SCalendarValue) DataSourceUtils.getValueFromDSByFiledId(tea, "added")).getCalendar().add(Calendar.YEAR, 1);
        SFormValue form = new SFormValue();
        form.getValues().add(picked);
        ((SListValue) form.clone("copy").getValues().get(0)).getData().add("blue");
        assertEquals(Collections.singleton("green"), picked.getData());
        assertEquals(2024, added.get(Calendar.YEAR));
    }

    @Test
    public void rowsAreAddedUpdatedAndRemovedOnTheServer() throws Exception {
        AppLoadTest.launch();
        AddDataQuery add = new AddDataQuery();
        add.setDataSourceId(1);
        add.setValues(Collections.singletonMap("name", "Mate"));
        DataSourceAddResult added = DataSourceManager.getInstance().add(add);
        assertTrue(added.isSuccess());
        List<JsonObject> rows = server.server().rows(42, 1);
        // A new row is appended last in the server's rows.
        JsonObject mate = rows.get(rows.size() - 1);
        assertEquals("Mate", mate.get("name").getAsString());
        // The key in the add result is the key the server stored for the row.
        assertEquals(added.getPrimaryKey(), mate.get(DataField.PRIMARY_KEY).getAsString());

        assertTrue(DataSourceManager.getInstance().update(1, added.getPrimaryKey(), Collections.singletonMap("price", "3")).isSuccess());
        // mate is read again after the update, and the test expects the server to change that row
        // object in place.
        assertEquals("3", mate.get("price").getAsString());
        // An unknown key gives a result that is not a success, and no exception is thrown.
        assertFalse(DataSourceManager.getInstance().update(1, "no-such-key", Collections.singletonMap("price", "3")).isSuccess());

        RemoveDataQuery remove = new RemoveDataQuery(products(new WhereItem(field(DataField.PRIMARY_KEY),
                AdvancedSearchCondition.EQUALS, added.getPrimaryKey(), "AND")));
        // Remove marks the row: it stays on the server with IS_DELETED set to "true", and the
        // count is 1.
        assertEquals(1, DataSourceManager.getInstance().remove(remove, null).getCount());
        assertEquals("true", mate.get(DataField.IS_DELETED).getAsString());

        // a change that fails is an error to the handler
        final Exception[] error = new Exception[1];
        // An empty SelectDataQuery has data source id 0, as the message shows. onError must
        // receive the failure, and it must do so before remove returns, because error[0] is read
        // right after the call.
        DataSourceManager.getInstance().remove(new RemoveDataQuery(new SelectDataQuery()), new AsyncHandler<DataSourceRemoveResult>() {
            @Override
            public void onSuccess(DataSourceRemoveResult result) {
                fail();
            }

            @Override
            public void onError(Exception e) {
                error[0] = e;
            }
        });
        assertEquals("No data source 0", error[0].getMessage());
    }

    @Test
    public void anUnknownDataSourceOrServerErrorIsAnErrorResult() throws Exception {
        AppLoadTest.launch();
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(99);
        DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
        assertFalse(result.isSuccess());
        // An unknown id, here 99, gives an error result with ERROR_DATASOURCE rather than an
        // exception.
        assertEquals(DataSourceUtils.ERROR_DATASOURCE, result.getErrorCode());

        // answered from what the server gave before when it can't be reached
        DataSourceSelectResult before = DataSourceManager.getInstance().selectSync(products());
        server.server().stop();
        // This query was asked before the server stopped, so the same total comes back from the
        // earlier reply.
        DataSourceSelectResult kept = DataSourceManager.getInstance().selectSync(products());
        assertEquals(before.getTotal(), kept.getTotal());
        try {
            // This query was never sent while the server was running, so it has no earlier reply
            // and must fail with a NetworkException whose code is 0.
            DataSourceManager.getInstance().selectSync(products(
                    new WhereItem(field("name"), AdvancedSearchCondition.EQUALS, "Cocoa", "AND")));
            fail();
        } catch (NetworkException e) {
            assertEquals(0, e.getCode());
        }
    }
}
