/*
 * Robolectric tests of forms that send rows to a remote data source named Berths with id 12. open
 * adds that source to the app's config and opens a tab whose controls are the given JSON and whose
 * action sends to source 12. Each test finds controls through StartApp helpers and checks what the
 * rule's server stored with rows(42, 12). touch feeds a down event and an up event, so a tap goes
 * through the view's touch handling instead of performClick.
 */
package com.solrafen.snappii.ui.view;

import static com.solrafen.snappii.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;


@RunWith(RobolectricTestRunner.class)
public class RowFormsTest {
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * Gives each test its own directory, removed after the test, to hold the code image file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The example app with a Berths data source (12) and, as its first tab, a form of these
     * controls one under the other, sent to Berths.
     */
    private Activity open(JsonObject app, String controls) throws Exception {
        JsonObject config = app.getAsJsonObject("config");
        // The field ids name, spot, code, due and codeImage are the ones the tests' controls bind
        // to through their fieldId, locationFieldId, codeDataFieldId and codeImageFieldId.
        config.getAsJsonArray("dataSources").add(JsonParser.parseString("{id: 12, name: 'Berths', remote: true, fields: [{id: 'name',"
                + " fieldType: 'text'}, {id: 'spot', fieldType: 'location'}, {id: 'code', fieldType: 'text'}, {id: 'due', fieldType: 'fulltime'},"
                + " {id: 'codeImage', fieldType: 'image'}]}"));
        // The controls string goes between the brackets as it is, so callers pass JSON objects
        // separated by commas and without the enclosing array.
        Activity window = server.open(app, JsonParser.parseString("{id: 'tab_berths', type: 'UniversalForm', controls: [" + controls
                + "], actions: [{type: 'dataSource', dataSourceId: 12}]}").getAsJsonObject());
        // Idles so the form's controls are built before the caller looks them up.
        ShadowLooper.idleMainLooper();
        return window;
    }

    /**
     * A finger's tap on the view: down, then up.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp at point (1, 1) inside the view, with metaState 0. The
        // idle afterwards lets the view's response run.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aBerthsLocationAndCodeShowInItsUpdateFormAndItsSaveKeepsThem() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        File codeImage = folder.newFile("code.png");
        // Writes a real 8x8 RGB PNG, so the row's codeImage field points to an image that can be
        // loaded.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", codeImage);
        // Seeds source 12's rows under the app's own dataSources object, which is separate from
        // the config's dataSources array that open extends.
        app.getAsJsonObject("dataSources").add("12", JsonParser.parseString("[{snappii_primary_key: 'berth-7', name: 'Quay 7',"
                + " spot: '35.9,14.5', code: 'MT-7', codeImage: '" + codeImage.getPath() + "'}]"));
        Activity window = open(app, "{id: 'map_berths', type: 'AdvancedMapControl', dataSourceId: 12, updatePermission: {},"
                + " updateFormControlId: 'form_berth'}, {id: 'form_berth', type: 'UniversalForm', controls: ["
                + "{id: 'in_name', type: 'TextInput', fieldId: {id: 'name'}, frame: {x: 0, y: 0, width: 320, height: 40}},"
                + "{id: 'in_spot', type: 'LocationInput', locationFieldId: {id: 'spot'}, frame: {x: 0, y: 50, width: 320, height: 40}},"
                + "{id: 'in_code', type: 'CodeInput', codeDataFieldId: {id: 'code'}, codeImageFieldId: {id: 'codeImage'}, frame: {x: 0, y: 100, width: 320, height: 40}},"
                + "{id: 'btn_save', type: 'SubmitButton', title: 'Save', frame: {x: 0, y: 150, width: 320, height: 40}}],"
                + " actions: [{type: 'dataSource', dataSourceId: 12}]}");
        SAdvancedListView berths = StartApp.find(StartApp.form(window), SAdvancedListView.class);
        // Waits until the list holds exactly one row beyond its headers, which is the seeded
        // berth.
        waitFor(() -> berths.getCount() == berths.getHeaderViewsCount() + 1);

        // the row's tap opens its update form with the row's place and code in their inputs, the code's image in place of the icon
        berths.performItemClick(null, berths.getHeaderViewsCount(), 0);
        ShadowLooper.idleMainLooper();
        View update = StartApp.form(window);
        assertEquals("35.9,14.5", ((SView<?>) StartApp.control(update, "in_spot")).getValue().toString());
        assertEquals("MT-7", ((SView<?>) StartApp.control(update, "in_code")).getValue().getTextValue());
        // The first child of the code input must be visible, because the code's image stands in
        // for the icon.
        assertEquals(View.VISIBLE, ((ViewGroup) StartApp.control(update, "in_code")).getChildAt(0).getVisibility());

        // a new name is saved; the place and the code stay as the row has them
        StartApp.find(StartApp.control(update, "in_name"), EditText.class).setText("Quay 8");
        StartApp.control(update, "btn_save").performClick();
        // The save updates the stored row rather than adding one, so the first row's name becomes
        // "Quay 8".
        waitFor(() -> "Quay 8".equals(server.server().rows(42, 12).get(0).get("name").getAsString()));
        assertEquals("35.9,14.5", server.server().rows(42, 12).get(0).get("spot").getAsString());
        assertEquals("MT-7", server.server().rows(42, 12).get(0).get("code").getAsString());
    }

    @Test
    public void aFullTimeCalculatedFieldAndTheFieldsAfterItReachTheRow_theDateInputTakesItsTheme() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        // Only the font is set, size 20 and colour r 0, g 0, b 200; the other theme values are
        // empty objects.
        app.getAsJsonObject("config").getAsJsonObject("theme").add("inputThemes", JsonParser.parseString("[{name: 'Soft', outline: {style: 'underline',"
                + " width: 1, color: {}, focusedColor: {}, requiredColor: {}}, backgroundColor: {}, cornerRadius: {}, padding: {},"
                + " font: {size: 20, color: {r: 0, g: 0, b: 200}}}]"));
        // The formula is a quoted string literal, so the calculated field always yields that one
        // full-time value.
        Activity window = open(app, "{id: 'calc_due', type: 'CalculatedField', fieldType: 'FULL_TIME',"
                + " formula: '\"2024-05-17T09:30:45.000\"', fieldId: {id: 'due'}},"
                + "{id: 'in_name', type: 'TextInput', defaultValue: 'Quay 9', fieldId: {id: 'name'}},"
                + "{id: 'in_arrival', type: 'DatetimeInput', inputThemeName: 'Soft'},"
                + "{id: 'btn_send', type: 'SubmitButton', title: 'Send'}");
        // The date input takes the Soft theme by inputThemeName, so its EditText draws text in the
        // theme's font colour.
        assertEquals(Color.rgb(0, 0, 200), StartApp.find(StartApp.control(StartApp.form(window), "in_arrival"), EditText.class).getCurrentTextColor());

        StartApp.control(StartApp.form(window), "btn_send").performClick();
        waitFor(() -> !server.server().rows(42, 12).isEmpty());
        JsonObject row = server.server().rows(42, 12).get(0);
        // The stored time keeps the formula's value, with its fraction written as seven digits.
        // The message shows the actual value if the check fails.
        assertTrue(row.get("due").getAsString(), row.get("due").getAsString().startsWith("2024-05-17T09:30:45.0000000"));
        // The text input after the calculated field still reaches the row, with its default value.
        assertEquals("Quay 9", row.get("name").getAsString());
    }

    @Test
    public void aYesOrNoInputThatAFormulaSwitchesOffDoesNotToggle() throws Exception {
        Activity window = open(ServerRule.exampleApp(), "{id: 'in_kind', type: 'TextInput', name: 'Kind'},"
                + "{id: 'in_paid', type: 'BooleanInput', yesLabel: 'Settled', noLabel: 'Open', enablingFormula: {formula: '<Kind> = \"Boat\"'}}");
        CheckBox paid = StartApp.find(StartApp.control(StartApp.form(window), "in_paid"), CheckBox.class);
        // Kind is empty, so the formula is false and the tap leaves the box on its noLabel.
        touch(paid);
        assertEquals("Open", paid.getText().toString());

        // switched on, it toggles
        StartApp.find(StartApp.control(StartApp.form(window), "in_kind"), EditText.class).setText("Boat");
        touch(paid);
        assertEquals("Settled", paid.getText().toString());
    }
}
