/*
 * Checks that calculated fields, formulas that enable or show controls, server aggregates, payment
 * formulas and container pages react to the form's values. Each test adds a tab to the example
 * app, registers the app with the test server and builds an `SFormValue`. `show` launches the app,
 * pushes that value through the form manager and returns the resulting `FormView`. The tests then
 * type into inputs with `type` and read calculated fields with `text`, both addressing controls by
 * their child index in the form. Those indexes follow the order of the `controls` array in the
 * tab's JSON, so reordering that array changes what each index means.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FormulasTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Ends a control's JSON: the first brace closes the frame and the second closes the control.
     * That is why each control in the strings below opens with '{' or ',{' and has no brace of its
     * own at its end.
     */
    private static final String FRAME = ", frame: {x: 0, y: 0, width: 300, height: 40}}";
    /**
     * Child indexes: 0 Price, 1 Qty, 2 Customer, 3 Color, 4 Total, 5 calc_all, 6 greeting, 7
     * stock, 8 calc_missing, 9 the Lines table. Formulas refer to inputs by their `name` in angle
     * brackets. `<Lines.amount>` reads the table's `amount` field, which the table maps to the
     * `line_amount` cell of each row.
     */
    private static final String ORDER_FORM = "{id: 'tab_order', type: 'UniversalForm', title: 'Order', controls: ["
            + "{id: 'in_price', type: 'TextInput', name: 'Price', dataType: 'NUMBER'" + FRAME
            + ",{id: 'in_qty', type: 'TextInput', name: 'Qty', dataType: 'NUMBER'" + FRAME
            + ",{id: 'in_customer', type: 'TextInput', name: 'Customer'" + FRAME
            + ",{id: 'in_color', type: 'TextInput', name: 'Color'" + FRAME
            + ",{id: 'calc_total', type: 'CalculatedField', name: 'Total', formula: '<Price> * <Qty>'" + FRAME
            + ",{id: 'calc_all', type: 'CalculatedField', formula: 'SUM(<Lines.amount>) + <Total>',"
            + " enablingFormula: {formula: '<Qty> > 2'}" + FRAME
            + ",{id: 'calc_greeting', type: 'CalculatedField', fieldType: 'TEXT', formula: '\"Dear \" & <Customer>',"
            + " viewingFormula: {formula: '<Customer> <> \"\"'}" + FRAME
            + ",{id: 'calc_stock', type: 'DSCalculatedField', dataSourceId: 1, aggregateFunction: 'SUM', aggregateFieldId: 'price',"
            + " serverFilter: {whereItems: [{field: {id: 'colors'}, condition: 'EQUALS', queryVars: {from: '<Color>'}, operator: 'AND'}]}" + FRAME
            + ",{id: 'calc_missing', type: 'CalculatedField', formula: '<Nowhere> + 1'" + FRAME
            + ",{id: 'tbl_lines', type: 'TableSelectionControl', name: 'Lines', fields: [{fieldId: 'amount', inputFieldId: 'line_amount'}]}]}";

    @Test
    public void typingRecalculatesTheFieldsThatReadTheInputs() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        app.getAsJsonObject("config").getAsJsonArray("tabs").add(JsonParser.parseString(ORDER_FORM));
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getParentFile());

        SFormValue formValue = new SFormValue("tab_order");
        // The table starts with two rows whose `line_amount` cells are 2.5 and 4.
        // `SUM(<Lines.amount>)` is therefore 6.5 before anything is typed.
        STableSelectionValue lines = new STableSelectionValue();
        lines.setControlId("tbl_lines");
        for (String amount : new String[]{"2.5", "4"}) {
            SFormValue row = new SFormValue("row");
            SValue cell = new SValue("line_amount");
            cell.setTextValue(amount);
            row.addControlValue(cell);
            lines.getRows().add(row);
        }
        formValue.addControlValue(lines);
        FormView form = show(formValue);
        // Before typing, Customer is empty, so the greeting's viewing formula `<Customer> <> ""`
        // hides it. Qty is empty, so `<Qty> > 2` leaves calc_all disabled.
        assertEquals(View.GONE, form.getChildAt(6).getVisibility());
        assertFalse(form.getChildAt(5).isEnabled());

        type(form, 0, "4.5");
        type(form, 1, "3");
        type(form, 2, "Ann");
        // The results are read right after typing, with no looper idle, so recalculation is
        // expected to follow each `setText` directly. Total is 4.5 × 3 = 13.5.
        assertEquals("13.5", text(form, 4));
        // calc_all is SUM of the lines plus Total: 2.5 + 4 + 13.5 = 20. It is enabled because Qty
        // 3 > 2.
        assertEquals("20", text(form, 5));
        assertTrue(form.getChildAt(5).isEnabled());
        assertEquals("Dear Ann", text(form, 6));
        assertEquals(View.VISIBLE, form.getChildAt(6).getVisibility());
        // The formula of calc_missing reads `<Nowhere>`, which no control is named, and the field
        // is expected to show an empty text rather than a number.
        assertEquals("", text(form, 8));
        // The calculated result is kept in the form's value as well as shown, under the control's
        // id.
        assertEquals("20", formValue.getValueByControlId("calc_all").getTextValue());

        type(form, 3, "brown");
        // The DS calculated field asks the server for the SUM of `price` over data source 1's rows
        // whose `colors` equal the Color input. The reply comes asynchronously, so the loop idles
        // the looper every 20 ms, for at most 250 tries (about 5 s), until 12.25 shows.
        for (int i = 0; i < 250 && !"12.25".equals(text(form, 7)); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("12.25", text(form, 7));
    }

    @Test
    public void aServerFilterReadsAFieldOfTheFormThatOpenedItsForm() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        app.getAsJsonObject("config").getAsJsonArray("tabs").add(JsonParser.parseString(ORDER_FORM));
        app.getAsJsonObject("config").getAsJsonArray("tabs").add(JsonParser.parseString("{id: 'tab_stock', type: 'UniversalForm', controls: ["
                + "{id: 'calc_color_stock', type: 'DSCalculatedField', dataSourceId: 1, aggregateFunction: 'SUM', aggregateFieldId: 'price',"
                + " serverFilter: {whereItems: [{field: {id: 'colors'}, condition: 'EQUALS', queryVars: {from: '<parentfield.Color>'}, operator: 'AND'}]}"
                + FRAME + "]}"));
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getParentFile());
        SFormValue order = new SFormValue("tab_order");
        SValue color = new SValue("in_color");
        color.setTextValue("brown");
        // The value is marked non-empty explicitly, besides having its text set.
        color.setEmpty(false);
        order.addControlValue(color);
        SFormValue stock = new SFormValue("tab_stock");
        // The stock form's value points to the order form's value as its parent. This parent is
        // what `parentfield` resolves against.
        stock.setParentValue(order);

        FormView form = show(stock);
        for (int i = 0; i < 250 && !"12.25".equals(text(form, 0)); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("12.25", text(form, 0));
    }

    @Test
    public void thePaymentFormulasShowTheItemsPriceWithTheServersTaxAndShipping() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        // The payment formulas need the config's payment settings. The tab is a `PaymentControl`
        // whose `priceControlId` and `quantityControlId` name the inputs that SUBTOTAL()
        // multiplies.
        app.getAsJsonObject("config").add("paymentSettings", JsonParser.parseString("{currency: 'USD', currencySymbol: '$'}"));
        app.getAsJsonObject("config").getAsJsonArray("tabs").add(JsonParser.parseString("{id: 'tab_pay', type: 'PaymentControl',"
                + " priceControlId: 'in_price', quantityControlId: 'in_qty', controls: ["
                + "{id: 'in_price', type: 'TextInput'" + FRAME + ",{id: 'in_qty', type: 'TextInput'" + FRAME
                + ",{id: 'sub', type: 'CalculatedField', formula: 'SUBTOTAL()'" + FRAME
                + ",{id: 'tax', type: 'CalculatedField', formula: 'TAX_AMOUNT()'" + FRAME
                + ",{id: 'ship', type: 'CalculatedField', formula: 'SHIPPING_AMOUNT()'" + FRAME
                + ",{id: 'all', type: 'CalculatedField', formula: 'TOTAL()'" + FRAME
                + ",{id: 'in_address', type: 'AddressInput', title: 'Ship to'" + FRAME + "]}"));
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getParentFile());
        SFormValue formValue = new SFormValue("tab_pay");
        for (String[] input : new String[][]{{"in_price", "20"}, {"in_qty", "3"}}) {
            SValue value = new SValue(input[0]);
            value.setTextValue(input[1]);
            formValue.addControlValue(value);
        }
        // The address input's value is built by Gson from JSON rather than by setters. It gives
        // the buyer's country and state, which the tax and shipping amounts depend on.
        SValue address = new Gson().fromJson("{address: {country: 'United States', state: 'California'}}", SAddressInputValue.class);
        address.setControlId("in_address");
        formValue.addControlValue(address);

        // the form opens with the item and the buyer's address; its fields show the payment's amounts
        FormView form = show(formValue);
        // Children 2 to 5 are sub, tax, ship and all. Subtotal is 20 × 3 = 60, and the total is 60
        // + 4.35 + 5.00 = 69.35, with the tax and shipping shown to two decimals.
        assertEquals("[60, 4.35, 5.00, 69.35]", Arrays.asList(text(form, 2), text(form, 3), text(form, 4), text(form, 5)).toString());
    }

    @Test
    public void aContainerShowsThePageThatItsFormulasPick() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        app.getAsJsonObject("config").getAsJsonArray("tabs").add(JsonParser.parseString("{id: 'tab_trip', type: 'UniversalForm', controls: ["
                + "{id: 'in_kind', type: 'TextInput', name: 'Kind'" + FRAME
                + ",{id: 'box_trip', type: 'ContainerControl', frame: {x: 0, y: 50, width: 300, height: -2}, expandedPages: ["
                + "{id: 'page_boat', showingFormula: {formula: '<Kind> = \"Boat\"'}, controls: [{id: 'in_berth', type: 'TextInput'" + FRAME + "]},"
                + "{id: 'page_car', showingFormula: {formula: '<Kind> = \"Car\"'}, controls: [{id: 'in_plate', type: 'TextInput'" + FRAME + "]}]}]}"));
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getParentFile());
        FormView form = show(new SFormValue("tab_trip"));
        // The container is the form's second child. Its children are the pages in the order of
        // `expandedPages`: 0 is the boat page and 1 is the car page.
        ViewGroup pages = (ViewGroup) form.getChildAt(1);
        // With Kind still empty, neither showing formula is true, so both pages start hidden.
        assertEquals(Arrays.asList(View.GONE, View.GONE), Arrays.asList(pages.getChildAt(0).getVisibility(), pages.getChildAt(1).getVisibility()));

        // Each typed value makes exactly one page's formula true. Retyping switches the pages
        // back, so a shown page is hidden again once its formula turns false.
        type(form, 0, "Car");
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), Arrays.asList(pages.getChildAt(0).getVisibility(), pages.getChildAt(1).getVisibility()));
        type(form, 0, "Boat");
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(pages.getChildAt(0).getVisibility(), pages.getChildAt(1).getVisibility()));
    }

    /**
     * Opens the window from the launcher and shows the form with these values in it.
     */
    private static FormView show(SFormValue formValue) throws Exception {
        // The window only exists after the launcher has loaded the app and started the next
        // activity. The form value is pushed after that, and idling the looper lets the form
        // manager build the form's views before `StartApp.form` reads them.
        AppLoadTest.launch();
        Activity window = StartApp.startNextActivity().get();
        SnappiiApplication.getFormManager().pushForm(formValue);
        ShadowLooper.idleMainLooper();
        return StartApp.form(window);
    }

    private static void type(FormView form, int index, String text) {
        // The input at this index must be an `SEditTextView`, or the cast fails. Its text is set
        // on each `EditText` among its direct children.
        SEditTextView input = (SEditTextView) form.getChildAt(index);
        for (int i = 0; i < input.getChildCount(); i++) {
            if (input.getChildAt(i) instanceof EditText) {
                ((EditText) input.getChildAt(i)).setText(text);
            }
        }
    }

    private static String text(FormView form, int index) {
        // Reads a calculated field, which must be a `TextView` child at this index of the form.
        return ((TextView) form.getChildAt(index)).getText().toString();
    }
}
