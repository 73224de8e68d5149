/*
 * Builds a visit form with date-time, yes/no, text, calculated-date and submit controls, and
 * drives it in the app's window under Robolectric. It checks that what the user sees and what the
 * server row receives agree. `open` adds a matching data source (id 10) to the example app and
 * opens the form through the `ServerRule`. `view`, `tap` and `ok` find controls by id, click them
 * and idle the main looper, so any dialog or view change has happened before the next assertion.
 * The single test picks an arrival, checks the yes/no box, then submits. It compares each field of
 * the stored row, including the server's date-time string formats.
 */
package com.solrafen.snappii.ui.view;

import static com.solrafen.snappii.StartApp.waitFor;
import static com.solrafen.snappii.StartApp.fields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class FormInputsTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * The form's controls: a date-time input, a yes/no input whose stored values ('Paid'/'Unpaid')
     * differ from its labels ('Settled'/'Open'), two text inputs with defaults (the second uses
     * the '<deviceid>' placeholder), a DATE calculated field that reads the Arrival input, and a
     * submit button. Every input's `fieldId` names a field of data source 10, which the action
     * writes to.
     */
    private static final String VISIT = "{id: 'tab_visit', type: 'UniversalForm', title: 'Visit', controls: ["
            + "{id: 'in_arrival', type: 'DatetimeInput', name: 'Arrival', fieldId: {id: 'arrival'}},"
            + "{id: 'in_paid', type: 'BooleanInput', yesValue: 'Paid', noValue: 'Unpaid', yesLabel: 'Settled', noLabel: 'Open',"
            + " fieldId: {id: 'paid'}},"
            + "{id: 'in_master', type: 'TextInput', defaultValue: 'Harbor master', fieldId: {id: 'master'}},"
            + "{id: 'in_device', type: 'TextInput', defaultValue: '<deviceid>', fieldId: {id: 'device'}},"
            + "{id: 'calc_due', type: 'CalculatedField', fieldType: 'DATE', formula: '<Arrival>', fieldId: {id: 'due'}},"
            + "{id: 'btn_send', type: 'SubmitButton', title: 'Send'}],"
            + " actions: [{type: 'dataSource', dataSourceId: 10}]}";

    /**
     * The example app whose first tab has the controls of the form, one under the other.
     */
    private Activity open(String form) throws Exception {
        // The data source is added to the config before `server.open`, because the form's action
        // refers to id 10 and the submit must find its fields there.
        JsonObject app = ServerRule.exampleApp();
        JsonObject config = app.getAsJsonObject("config");
        config.getAsJsonArray("dataSources").add(JsonParser.parseString("{id: 10, name: 'Visits', fields: [{id: 'arrival'},"
                + " {id: 'paid'}, {id: 'master'}, {id: 'device'}, {id: 'due'}]}"));
        return server.open(app, JsonParser.parseString(form).getAsJsonObject());
    }

    private static View view(Activity window, String controlId) {
        // Fails with the control id as the message when the form has no view for that id, so a
        // mistyped id fails here rather than later with a NullPointerException.
        View view = StartApp.control(StartApp.form(window), controlId);
        assertTrue(controlId, view != null);
        return view;
    }

    private static Dialog tap(Activity window, String controlId) {
        // Idling the main looper runs the posted work of the click, such as showing a picker
        // dialog. Only then can `getLatestDialog` return the dialog that this tap opened.
        assertTrue(view(window, controlId).performClick());
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        // Presses the dialog's positive button and idles, so the dialog's callback has written its
        // value before the caller reads the next dialog or the field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aVisitsDateYesNoDefaultsAndCalculatedDateReachItsRow() throws Exception {
        Activity window = open(VISIT);
        // the defaults show; the yes or no input shows its labels
        assertEquals("Harbor master", fields(view(window, "in_master")).get(0).getText().toString());
        // The '<deviceid>' default is expected to be replaced by the device id that `Utils`
        // reports.
        assertEquals(Utils.getDeviceId(), fields(view(window, "in_device")).get(0).getText().toString());
        // The yes/no input's first child is the `CheckBox`. It starts unchecked, so it shows the
        // no-label 'Open', and after one click it shows the yes-label 'Settled'.
        CheckBox paid = (CheckBox) ((ViewGroup) view(window, "in_paid")).getChildAt(0);
        assertEquals("Open", paid.getText().toString());
        paid.performClick();
        assertEquals("Settled", paid.getText().toString());

        // the arrival's date, then its time, picked in the window's dialogs
        DatePickerDialog date = (DatePickerDialog) tap(window, "in_arrival");
        // The date dialog's OK is expected to open a time dialog next, which is why the test reads
        // the latest dialog again instead of tapping the input a second time.
        date.updateDate(2024, Calendar.MAY, 17);
        ok(date);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        ok(time);
        Calendar arrival = Calendar.getInstance();
        // `clear()` zeroes the seconds and milliseconds that `getInstance()` carries from the
        // current time, so the expected instant is exactly 2024-05-17 09:30:00 in the local zone.
        arrival.clear();
        arrival.set(2024, Calendar.MAY, 17, 9, 30);
        assertEquals(new SimpleDateFormat(DateTimeUtils.getDateTimeFormat()).format(arrival.getTime()),
                fields(view(window, "in_arrival")).get(0).getText().toString());

        // the form's submit writes the picked, checked, default and calculated values
        tap(window, "btn_send");
        // The submit sends its row in the background, so the test polls the server's rows for data
        // source 10 until one appears.
        waitFor(() -> !server.server().rows(42, 10).isEmpty());
        JsonObject row = server.server().rows(42, 10).get(0);
        // The server stores the arrival with seven zero fraction digits and the local zone offset.
        // For example, under a UTC default zone the value is 2024-05-17T09:30:00.0000000+0000.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000Z").format(arrival.getTime()), row.get("arrival").getAsString());
        // The stored value of the checked box is its `yesValue`, not the label the box shows.
        assertEquals("Paid", row.get("paid").getAsString());
        assertEquals("Harbor master", row.get("master").getAsString());
        assertEquals(Utils.getDeviceId(), row.get("device").getAsString());
        // The DATE calculated field keeps only the arrival's day, at midnight with offset +0000,
        // whatever the hour that was picked.
        assertEquals("2024-05-17T00:00:00.0000000+0000", row.get("due").getAsString());
    }
}
