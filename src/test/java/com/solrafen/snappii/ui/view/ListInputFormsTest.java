/*
 * Covers controls that open a form of their own: a table input whose rows are edited on a row
 * form, and an address input whose address is entered on a form. `open` places one control on the
 * first tab of the example app and adds data source -4 with street and country fields. The helpers
 * work on the form shown at the time, which changes when a row or address form opens. `tap` clicks
 * a control by id and idles the looper. `type` fills the n-th text field of the current form.
 * `rows` reads the table's rows as one string.
 */
package com.solrafen.snappii.ui.view;

import static com.solrafen.snappii.StartApp.find;
import static com.solrafen.snappii.StartApp.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.values.SAddressInputValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ListInputFormsTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Template for a text input, filled with the control id, the data field id and the y position
     * of its frame.
     */
    private static final String FIELD = "{id: '%s', type: 'TextInput', fieldId: {id: '%s'}, frame: {x: 10, y: %d, width: 300, height: 40}}";

    /**
     * The example app with a first tab whose form holds the control.
     */
    private Activity open(String control) throws Exception {
        JsonObject app = ServerRule.exampleApp();
        JsonObject config = app.getAsJsonObject("config");
        config.getAsJsonArray("dataSources").add(JsonParser.parseString("{id: -4, name: 'Addresses', fields: [{id: 'street'}, {id: 'country'}]}"));
        return server.open(app, JsonParser.parseString("{id: 'tab_crew', type: 'UniversalForm', title: 'Crew', controls: ["
                + control + "]}").getAsJsonObject());
    }

    /**
     * Taps the view of the control on the form shown.
     */
    private static void tap(Activity window, String controlId) {
        View view = control(window, controlId);
        // Fails when the control is missing or its click is not handled, and names the control id
        // in the message.
        assertTrue(controlId, view != null && view.performClick());
        ShadowLooper.idleMainLooper();
    }

    private static View control(Activity window, String controlId) {
        return StartApp.control(form(window), controlId);
    }

    private static void type(Activity window, int index, String text) {
        ViewGroup form = form(window);
        int seen = 0;
        for (int i = 0; i < form.getChildCount(); i++) {
            // Counts only the top children of the form that hold an `EditText`, at any depth, and
            // sets the text of the index-th one. Index 0 is the first such field in layout order.
            EditText field = find(form.getChildAt(i), EditText.class);
            if (field != null && seen++ == index) {
                field.setText(text);
                return;
            }
        }
        // Reached when the form holds fewer text fields than `index` + 1.
        throw new AssertionError("no field " + index);
    }

    /**
     * The table's rows as the form shows them.
     */
    private static String rows(Activity window) {
        // The table control's second child holds one `TextView` per row. The row texts are joined
        // with " / ", so two rows show as "Ana / Ben".
        ViewGroup rows = (ViewGroup) ((ViewGroup) control(window, "tbl_crew")).getChildAt(1);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            text.append(i > 0 ? " / " : "").append(((TextView) rows.getChildAt(i)).getText());
        }
        return text.toString();
    }

    @Test
    public void backFromARowsFormLeavesTheRowAsItWasAndSaveChangesIt() throws Exception {
        Activity window = open("{id: 'tbl_crew', type: 'TableInput', title: 'Crew', frame: {x: 10, y: 10, width: 300, height: 120},"
                + " controls: [" + String.format(FIELD, "in_name", "name", 10) + "]}");
        // Each pass taps the table to open an empty row form, types the name and taps the row
        // form's save control, which the app ids as the table id plus "-row-save".
        for (String name : new String[]{"Ana", "Ben"}) {
            tap(window, "tbl_crew");
            type(window, 0, name);
            tap(window, "tbl_crew-row-save");
        }
        assertEquals("Ana / Ben", rows(window));
        ((ViewGroup) ((ViewGroup) control(window, "tbl_crew")).getChildAt(1)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        type(window, 0, "Zed");
        window.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Ana / Ben", rows(window));
        ((ViewGroup) ((ViewGroup) control(window, "tbl_crew")).getChildAt(1)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        type(window, 0, "Zed");
        tap(window, "tbl_crew-row-save");
        assertEquals("Zed / Ben", rows(window));
    }

    @Test
    public void anAddressEnteredOnItsFormBecomesTheInputsValueAndReachesTheUsersAddressesOnce() throws Exception {
        Activity window = open("{id: 'in_address', type: 'AddressInput', title: 'Addresses', frame: {x: 10, y: 10, width: 300, height: 40},"
                + " controls: [" + String.format(FIELD, "in_street", "street", 10) + ", " + String.format(FIELD, "in_country", "country", 60) + "]}");
        // The address input opens its form in the window rather than in a dialog, so no dialog is
        // expected and `type` reaches the form's street and country fields.
        tap(window, "in_address");
        assertNull(ShadowDialog.getLatestDialog());
        type(window, 0, "1 Quay Road");
        type(window, 1, "Malta");
        tap(window, "in_address-add-save");
        // Saving uploads the address in the background. The save control disappears when its form
        // closes, so the loop polls every 20 ms, for at most 500 tries (about 10 s), until it is
        // gone.
        for (int i = 0; i < 500 && control(window, "in_address-add-save") != null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The input shows street and country joined with ", ", and the form's value holds the
        // address with its country.
        assertEquals("1 Quay Road, Malta", find(control(window, "in_address"), EditText.class).getText().toString());
        assertEquals("Malta", ((SAddressInputValue) SnappiiApplication.getFormManager().getCurrentValue()
                .getValueByControlId("in_address")).getAddress().getCountry());
        // Exactly one row reaches data source -4, so a single save must not add the address twice.
        assertEquals(1, server.server().rows(42, -4).size());
        assertEquals("1 Quay Road", server.server().rows(42, -4).get(0).get("street").getAsString());
    }
}
