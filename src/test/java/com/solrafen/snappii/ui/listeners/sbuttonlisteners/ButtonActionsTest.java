/*
 * Robolectric tests for the actions that button and form controls run on the example app's home
 * tab. app() appends the given controls below the note input, and gives the tab a submit action
 * that writes rows to data source 6 on the server. open() publishes that app and returns its first
 * window. The tests then find controls by id with view() and click them with tap(). They check the
 * outcome in the form's values, the server's rows and users, started intents, dialogs and toasts.
 * Asynchronous results are awaited with StartApp.waitFor. After each test the FileProvider root
 * cache is cleared, because each test has its own data folder.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import static com.solrafen.snappii.StartApp.waitFor;
import static com.solrafen.snappii.StartApp.fields;
import static com.solrafen.snappii.StartApp.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.fragments.IapSubscriptionsDialogFragment;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionValue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigDecimal;
import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ButtonActionsTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * FileProvider keeps the roots it read once per process, while each test has its own data
     * folder.
     */
    @After
    public void forgetFileProviderRoots() throws Exception {
        // The field is private and static, so it is read through reflection with a null instance.
        // If it is renamed, getDeclaredField throws and every test fails in teardown.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * The example app whose home tab has the controls given below its note input; the tab's
     * submit writes to the server's data source 6.
     */
    private static JsonObject app(String... controls) throws Exception {
        JsonObject app = ServerRule.exampleApp();
        JsonObject config = app.getAsJsonObject("config");
        // Data source 6 has the single field note, which is what notesOnServer() reads back.
        config.getAsJsonArray("dataSources").add(JsonParser.parseString("{id: 6, name: 'Sent notes', fields: [{id: 'note'}]}"));
        JsonObject home = config.getAsJsonArray("tabs").get(0).getAsJsonObject();
        // Replaces the home tab's actions with one data-source write. Tests that need more actions
        // append to this array.
        home.add("actions", JsonParser.parseString("[{type: 'dataSource', dataSourceId: 6}]"));
        // Naming the note control Note lets formulas and the share text refer to it by that name.
        home.getAsJsonArray("controls").get(1).getAsJsonObject().addProperty("name", "Note");
        // Added controls are stacked 50 apart starting at y = 110, so the first goes at 110, the
        // second at 160 and the twelfth at 660. add() replaces any frame a control string gave at
        // its top level, while frames of nested controls are kept.
        int y = 110;
        for (String control : controls) {
            JsonObject parsed = JsonParser.parseString(control).getAsJsonObject();
            parsed.add("frame", JsonParser.parseString("{x: 10, y: " + y + ", width: 300, height: 40}"));
            home.getAsJsonArray("controls").add(parsed);
            y += 50;
        }
        return app;
    }

    private Activity open(JsonObject app) throws Exception {
        // Serves the folder that contains the example app file, rather than a folder resolved
        // against the working directory.
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getAbsoluteFile().getParentFile());
        AppLoadTest.launch();
        return StartApp.startNextActivity().get();
    }

    /**
     * The innermost view of the control on the form on screen.
     */
    private static View view(View view, String controlId) {
        // Children are searched before the view itself, so the deepest SView carrying the id is
        // returned, or null if there is none.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = view(((ViewGroup) view).getChildAt(i), controlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return view instanceof SView && controlId.equals(((SView) view).getControlId()) ? view : null;
    }

    private static void tap(Activity window, String controlId) {
        // performClick returns true only if a click listener was attached, so a control that was
        // built without an action fails here.
        assertTrue(view(form(window), controlId).performClick());
        ShadowLooper.idleMainLooper();
    }

    private static EditText noteField(Activity window) {
        // The note input is the form's first EditText. The other fields' indexes in the tests
        // count from it.
        return fields(form(window)).get(0);
    }

    private List<String> notesOnServer() {
        List<String> notes = new ArrayList<>();
        // Queries the server on every call, so the method can serve as a waitFor condition.
        for (JsonObject row : server.server().rows(42, 6)) {
            notes.add(row.get("note").getAsString());
        }
        return notes;
    }

    @Test
    public void theSubmitButtonSendsTheFormsRowToTheServerAndOpensItsReport_anInputWithHistoryOffersWhatWasSent() throws Exception {
        JsonObject app = app("{id: 'btn_send', type: 'SubmitButton', title: 'Send'}");
        JsonObject tab = app.getAsJsonObject("config").getAsJsonArray("tabs").get(0).getAsJsonObject();
        // historyEnabled makes the note input remember values it has sent, and the sharedReport
        // action opens a report after the submit.
        tab.getAsJsonArray("controls").get(1).getAsJsonObject().addProperty("historyEnabled", true);
        tab.getAsJsonArray("actions").add(JsonParser.parseString("{type: 'sharedReport'}"));
        Activity window = open(app);
        ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.View");
        // Registers an activity that handles PDF views, so the report's view intent resolves to a
        // known package.
        shadowOf(window.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter views = new IntentFilter(Intent.ACTION_VIEW);
        views.addCategory(Intent.CATEGORY_DEFAULT);
        views.addDataType("application/pdf");
        shadowOf(window.getPackageManager()).addIntentFilterForActivity(viewer, views);
        // Drains the intents the window started while opening, so that the next started activity
        // is the report.
        while (shadowOf(window).getNextStartedActivity() != null) {
            // what the window itself started
        }
        noteField(window).setText("Water the north field");
        tap(window, "btn_send");

        waitFor(() -> !notesOnServer().isEmpty());
        assertEquals("[Water the north field]", notesOnServer().toString());
        // the form on screen opens its report in the viewer
        waitFor(() -> shadowOf(window).peekNextStartedActivity() != null);
        // The started intent wraps the viewer intent in EXTRA_INTENT, and the wrapped intent is
        // the one aimed at the viewer's package.
        Intent report = shadowOf(window).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.pdf", report.getPackage());
        assertEquals("application/pdf", report.getType());

        // the note sent is kept, once; the form shown anew offers it as it is typed, and the offer's
        // remove button forgets it
        tap(window, "btn_send");
        // Waits until no submit task is unfinished. Each poll opens its own helper and closes it
        // in finally.
        waitFor(() -> {
            FormSubmitTaskHelper tasks = FormSubmitTaskHelper.getHelper(window);
            try {
                return tasks.getUnfinished().isEmpty();
            } finally {
                tasks.close();
            }
        });
        AppPrefs prefs = SnappiiApplication.getInstance().getAppModule().getAppPrefsProvider().getAppPrefs();
        assertEquals("[Water the north field]", prefs.getHistoryForControl("in_note").toString());
        // Rebuilding the current form is what makes the input an AutoCompleteTextView with the
        // history as its adapter.
        SnappiiApplication.getFormManager().resetCurrentForm();
        ShadowLooper.idleMainLooper();
        AutoCompleteTextView note = (AutoCompleteTextView) noteField(window);
        assertEquals("Water the north field", note.getAdapter().getItem(0));
        ((ViewGroup) note.getAdapter().getView(0, null, null)).getChildAt(1).performClick();
        assertTrue(prefs.getHistoryForControl("in_note").isEmpty());
    }

    @Test
    public void formButtonsOpenTheirFormOrSubmitAnInvisibleOneAndBackReturns() throws Exception {
        // Android grants the store's billing permission when the app is installed: the window asks for none
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.vending.BILLING");
        // The controls are a nested form with a back button, an invisible form whose input
        // defaults to the device id formula and submits to source 6, a reminder button and a PDF
        // form.
        Activity window = open(app(
                "{id: 'form_more', type: 'UniversalForm', title: 'More', controls: [{id: 'btn_back', type: 'NavigationButton',"
                        + " title: 'Back', navigationType: 'back', frame: {x: 10, y: 10, width: 300, height: 40}}]}",
                "{id: 'form_quick', type: 'UniversalForm', title: 'Quick note', useInvisibleFormMode: true, controls: [{id: 'in_quick',"
                        + " type: 'TextInput', fieldId: {id: 'note'}, defaultValue: '<deviceid>'}], actions: [{type: 'dataSource', dataSourceId: 6}]}",
                "{id: 'btn_remind', type: 'ReminderButton', title: 'Reminders', controls: []}",
                "{id: 'pdf_visit', type: 'PdfFormControl', title: 'Visit report'}"));
        tap(window, "form_more");
        assertEquals("form_more", form(window).getParentControlId());
        // opened from the tab's form, whose values it keeps as its parent's
        assertEquals("tab_home", SnappiiApplication.getFormManager().getCurrentValue().getParentValue().getControlId());
        tap(window, "btn_back");
        assertEquals("tab_home", form(window).getParentControlId());

        // the invisible form is sent with its formulas' values, and stays closed
        tap(window, "form_quick");
        waitFor(() -> !notesOnServer().isEmpty());
        // The invisible form is never shown. It is submitted at once with its default formula
        // evaluated to the device id.
        assertEquals(Utils.getDeviceId(), notesOnServer().get(0));
        assertEquals("tab_home", form(window).getParentControlId());
        // the PDF form opens with an empty PDF on the row of the form it is opened from
        tap(window, "pdf_visit");
        assertEquals("pdf_visit", form(window).getParentControlId());
        assertTrue(form(window).getFormValue().getValueByControlId("pdf_visit") instanceof SPdfFormValue);
        // Pops the PDF form, so the reminder button below is tapped on the tab's form.
        SnappiiApplication.getFormManager().popForm();
        ShadowLooper.idleMainLooper();

        // the reminders' form opens once Android lets the app wake the device and start after a reboot
        tap(window, "btn_remind");
        ShadowActivity.PermissionsRequest asked = shadowOf(window).getLastRequestedPermission();
        assertEquals("[android.permission.RECEIVE_BOOT_COMPLETED, android.permission.WAKE_LOCK]", Arrays.toString(asked.requestedPermissions));
        // 0 is PERMISSION_GRANTED for both requested permissions, and granting them lets the
        // reminders' form open.
        window.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        ShadowLooper.idleMainLooper();
        assertEquals("btn_remind", form(window).getParentControlId());
    }

    @Test
    public void aPaymentFormsSubmitTakesItsItemsAndTotalToPayPal_whichPaysNothing() throws Exception {
        // Each nested control's string ends with this frame, whose last brace closes that
        // control's object.
        String frame = ", frame: {x: 10, y: 10, width: 300, height: 40}}";
        JsonObject app = app("{id: 'form_pay', type: 'PaymentControl', title: 'Pay', productIdControlId: 'in_product',"
                + " priceControlId: 'in_price', quantityControlId: 'in_qty', controls: [{id: 'in_product', type: 'TextInput'" + frame
                + ",{id: 'in_price', type: 'TextInput'" + frame + ",{id: 'in_qty', type: 'TextInput'" + frame
                + ",{id: 'btn_pay', type: 'SubmitButton', title: 'Pay'" + frame + "]}");
        app.getAsJsonObject("config").add("paymentSettings", JsonParser.parseString("{currency: 'USD', currencySymbol: '$'}"));
        app.getAsJsonObject("localizations").getAsJsonObject("en").addProperty("paypalOrderCancelledTitle", "Your order was not paid.");
        Activity window = open(app);
        tap(window, "form_pay");
        List<EditText> fields = fields(form(window));
        fields.get(0).setText("Mate");
        fields.get(1).setText("4.50");
        fields.get(2).setText("2");
        // A price of 4.50 and a quantity of 2 give an item total of 9.00.
        tap(window, "btn_pay");

        // PayPal's checkout, after what the window asked Android for as it opened
        ShadowActivity.IntentForResult checkout;
        // The window may start other activities for a result before the checkout. The loop
        // discards them until the request code is the checkout's.
        do {
            waitFor(() -> shadowOf(window).peekNextStartedActivityForResult() != null);
            checkout = shadowOf(window).getNextStartedActivityForResult();
        } while (checkout.requestCode != 1488);
        PayPalPayment payment = (PayPalPayment) checkout.intent.getSerializableExtra(PayPalActivity.EXTRA_PAYMENT);
        PayPalInvoiceItem item = payment.getInvoiceData().getInvoiceItems().get(0);
        assertEquals("Mate 9.00", item.getName() + " " + item.getTotalPrice());
        // The subtotal plus tax plus shipping equals the item total of 9.00, so neither tax nor
        // shipping adds anything.
        assertEquals(new BigDecimal("9.00"), payment.getSubtotal().add(payment.getInvoiceData().getTax()).add(payment.getInvoiceData().getShipping()));
        assertEquals("shop@example.com", payment.getRecipient());
        // PayPal's screen pays nothing: it closes as cancelled, and the window tells the user
        Activity payPal = Robolectric.buildActivity(PayPalActivity.class, checkout.intent).setup().get();
        // Builds the checkout activity from its intent and passes its result code back to the
        // window. That result counts as a cancel, so the localized not-paid title is toasted.
        shadowOf(window).receiveResult(checkout.intent, shadowOf(payPal).getResultCode(), null);
        assertEquals("Your order was not paid.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetShowsTheRowsValuesAgainClearEmptiesTheInputsCalculateAndTablesFillThem() throws Exception {
        // Twelve controls are added, at y = 110 through 660. Their order fixes the EditText
        // indexes used below: 0 is the note, 1 is the hours and 2 is the color.
        Activity window = open(app("{id: 'btn_reset', type: 'ResetButton', title: 'Reset'}",
                "{id: 'btn_clear', type: 'ClearButton', title: 'Clear'}",
                "{id: 'in_hours', type: 'TextInput', name: 'Hours', dataType: 'NUMBER'}",
                "{id: 'calc_cost', type: 'CalculatedField', name: 'Cost', formula: '<Hours> * 40'}",
                "{id: 'btn_calc', type: 'CalculateButton', title: 'Calculate', calculatedFieldsId: ['calc_cost', 'map_stores']}",
                "{id: 'calc_days', type: 'CalculatedField', name: 'Days', formula: '<Hours> / 8'}",
                "{id: 'btn_select', type: 'SelectButton', title: 'Select', selectControls: ['calc_days']}",
                "{id: 'tbl_visits', type: 'TableInput', title: 'Visits', controls: [{id: 'in_place', type: 'TextInput', title: 'Place',"
                        + " frame: {x: 10, y: 10, width: 300, height: 40}}]}",
                "{id: 'in_color', type: 'TextInput', name: 'Color'}",
                "{id: 'tbl_picked', type: 'TableSelectionControl', name: 'Picked', title: 'Products', dataSourceId: 1,"
                        + " fields: [{fieldId: 'name', inputFieldId: 'in_name'}, {fieldId: 'price', inputFieldId: 'in_price'}],"
                        + " serverFilter: {whereItems: [{field: {id: 'colors'}, condition: 'EQUALS', queryVars: {from: '<Color>'}, operator: 'AND'}]}}",
                "{id: 'calc_picked', type: 'CalculatedField', name: 'PickedTotal', formula: 'SUM(<Picked.price>)'}",
                "{id: 'map_stores', type: 'AdvancedMapControl', dataSourceId: 1, serverSearchOptions: {whereItems: [{field: {id: 'colors'},"
                        + " condition: 'EQUALS', queryVars: {from: '<Color>'}, operator: 'AND'}]}}"));
        // the form is on a row of the sent notes
        DataSourceManager.getInstance().add(6, Collections.singletonMap("note", "Check the north field"));
        // Puts a row in source 6 and makes it the current form's data-source row, so reset has
        // saved values to return to.
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(6);
        SnappiiApplication.getFormManager().getCurrentValue()
                .setDatasourceItem(DataSourceManager.getInstance().selectSync(query).getItems().get(0));
        noteField(window).setText("Changed");

        // Reset shows the row's saved note again, and clear empties both the input and its stored
        // value.
        tap(window, "btn_reset");
        assertEquals("Check the north field", noteField(window).getText().toString());
        tap(window, "btn_clear");
        assertEquals("", noteField(window).getText().toString());
        assertTrue(form(window).getFormValue().getValueByControlId("in_note").isEmpty());

        // the calculated field is computed on the button's tap only
        fields(form(window)).get(1).setText("2");
        assertTrue(form(window).getFormValue().getValueByControlId("calc_cost").isEmpty());
        tap(window, "btn_calc");
        // Hours 2 times 40 gives 80. calc_days is not listed on the calculate button, so it stays
        // empty until the select button computes 2 / 8 = 0.25.
        assertEquals("80", form(window).getFormValue().getValueByControlId("calc_cost").getTextValue());
        assertTrue(form(window).getFormValue().getValueByControlId("calc_days").isEmpty());
        tap(window, "btn_select");
        assertEquals("0.25", form(window).getFormValue().getValueByControlId("calc_days").getTextValue());
        // a tap on the table input opens the form of a new row, whose save adds the row; a tap on the row edits it
        tap(window, "tbl_visits");
        fields(form(window)).get(0).setText("North field");
        // The new row's save control is found under the table's id followed by -row-save.
        tap(window, "tbl_visits-row-save");
        STableInputValue visits = (STableInputValue) form(window).getFormValue().getValueByControlId("tbl_visits");
        assertEquals("North field", visits.getRows().get(0).getValueByControlId("in_place").getTextValue());
        assertSame(visits, ((SView) view(form(window), "tbl_visits")).getValue());
        // Child 1 of the table's view holds one text view for each row.
        ViewGroup rows = (ViewGroup) ((ViewGroup) view(form(window), "tbl_visits")).getChildAt(1);
        assertEquals("North field", ((TextView) rows.getChildAt(0)).getText().toString());
        rows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("North field", fields(form(window)).get(0).getText().toString());
        fields(form(window)).get(0).setText("South field");
        tap(window, "tbl_visits-row-save");
        // Saving an edited row replaces it in place, so there is still one row and it now holds
        // South field.
        assertEquals(1, visits.getRows().size());
        assertEquals("South field", visits.getRows().get(0).getValueByControlId("in_place").getTextValue());

        // the table selection offers the rows that its filter picks with the form's values
        tap(window, "tbl_picked");
        // The filter reads the Color value, which is still empty, so the picker refuses with a
        // message instead of querying.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Not enough information. Please, make sure all the necessary fields are filled out to be able to apply a search filter.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        fields(form(window)).get(2).setText("brown");
        tap(window, "tbl_picked");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Products", shadowOf(picker).getTitle().toString());
        // With Color set to brown the server filter leaves two rows, each shown as its fields
        // joined by a bar.
        assertEquals(2, picker.getListView().getCount());
        assertEquals("Coffee | 7.25", picker.getListView().getItemAtPosition(0));
        shadowOf(picker).clickOnItem(0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // a second pick starts from the rows picked
        tap(window, "tbl_picked");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != picker && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The reopened picker starts with the earlier pick checked, so clicking item 1 adds the
        // second row rather than replacing the first.
        assertTrue(again.getListView().isItemChecked(0));
        shadowOf(again).clickOnItem(1);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // the picked rows show on the form, and its formulas read them
        waitFor(() -> "12.25".equals(form(window).getFormValue().getValueByControlId("calc_picked").getTextValue()));
        STableSelectionValue picked = (STableSelectionValue) form(window).getFormValue().getValueByControlId("tbl_picked");
        assertEquals("Cocoa", picked.getRows().get(1).getValueByControlId("in_name").getTextValue());
        assertSame(picked, ((SView) view(form(window), "tbl_picked")).getValue());
        // the calculate button loads the map's rows that its filter picks with the form's values
        tap(window, "btn_calc");
        // Child 13 of the form is read as the map's list. The calculate button fills it with the
        // two rows its filter matches.
        waitFor(() -> ((ListView) form(window).getChildAt(13)).getCount() == 2);
    }

    @Test
    public void loginRemoveAccountSignupAndForgottenPasswordGoToTheServersUsers() throws Exception {
        Activity window = open(app("{id: 'btn_login', type: 'LoginButton', title: 'Log in'}",
                "{id: 'btn_remove', type: 'RemoveAccountButton', title: 'Remove account'}",
                "{id: 'btn_signup', type: 'SignupButton', title: 'Sign up'}",
                "{id: 'btn_forgot', type: 'ForgotPasswordButton', title: 'Forgot password', emailControlId: 'in_note'}"));
        tap(window, "btn_login");
        // The login form is a fragment tagged with its class's simple name. In its view, fields 0
        // and 1 are the e-mail address and the password, and child 2 is the button that submits
        // them.
        LoginFragment login = (LoginFragment) window.getFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName());
        // no e-mail address, then a password that the server refuses
        fields(login.getView()).get(0).setText("ann@");
        fields(login.getView()).get(1).setText("secret123");
        ((ViewGroup) login.getView()).getChildAt(2).performClick();
        assertEquals("emailAddressNeededMessage", ShadowToast.getTextOfLatestToast());
        fields(login.getView()).get(0).setText("ann@example.com");
        fields(login.getView()).get(1).setText("wrong-password");
        ((ViewGroup) login.getView()).getChildAt(2).performClick();
        waitFor(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        fields(login.getView()).get(1).setText("secret123");
        ((ViewGroup) login.getView()).getChildAt(2).performClick();
        // The right password makes the server's user with id 7 the app's user.
        waitFor(() -> SnappiiApplication.getInstance().getUserInfo().getID() == 7);
        assertEquals("Ann Lee", SnappiiApplication.getInstance().getUserInfo().getName());

        // the account goes once the user says yes
        tap(window, "btn_remove");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, SnappiiApplication.getInstance().getUserInfo().getID());
        // Confirming the removal logs the user out locally, to id 0, and deletes the user from the
        // server.
        assertTrue(server.server().users(42).isEmpty());
        // the app starts anew for the user who is logged out, once Android closed the finished window
        StartApp.closeStartedActivities();
        StartApp.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        window = StartApp.startNextActivity().get();

        tap(window, "btn_signup");
        AlertDialog signup = ShadowAlertDialog.getLatestAlertDialog();
        // The signup dialog's fields are the e-mail address, the name, the password and the
        // confirmation.
        List<EditText> entries = fields(signup.getWindow().getDecorView());
        entries.get(0).setText("bo@example.com");
        entries.get(1).setText("Bo");
        entries.get(2).setText("password9");
        entries.get(3).setText("password9");
        signup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "bo@example.com".equals(SnappiiApplication.getInstance().getUserInfo().getEmail()));
        assertFalse(signup.isShowing());
        assertEquals("Bo", server.server().users(42).get(0).get("name").getAsString());

        // The forgot-password button reads its address from in_note, the control named as its
        // emailControlId.
        noteField(window).setText("bo@example.com");
        tap(window, "btn_forgot");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith("bo@example.com"));
        assertTrue(server.server().users(42).get(0).has("newPassword"));
    }

    @Test
    public void aButtonNeedingASubscriptionOffersTheSubscriptionsBeforeItsOwnAction() throws Exception {
        JsonObject app = app("{id: 'btn_send', type: 'SubmitButton', title: 'Send'}",
                "{id: 'btn_subscribe', type: 'SubscriptionButton', title: 'Subscribe'}");
        app.getAsJsonObject("config").add("purchaseConfig", JsonParser.parseString(
                "{subscriptions: {sub_month: {id: 'sub_month', type: 'monthly', isAvailable: true}}}"));
        // btn_send is the control that needs a subscription. Once the purchases are known, tapping
        // it shows the store offer instead of submitting.
        app.getAsJsonObject("config").add("subscriptionControlIds", JsonParser.parseString("['btn_send']"));
        // Android grants the store's billing permission when the app is installed
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.vending.BILLING");
        Activity window = open(app);
        waitFor(() -> SnappiiApplication.getInstance().getPurchasesInfo() != null);

        noteField(window).setText("Paid note");
        tap(window, "btn_send");
        IapSubscriptionsDialogFragment offer = (IapSubscriptionsDialogFragment)
                window.getFragmentManager().findFragmentByTag(IapSubscriptionsDialogFragment.TAG);
        assertNotNull(offer);
        offer.dismiss();
        ShadowLooper.idleMainLooper();
        // the store answers unpaid: the subscription button offers the same
        tap(window, "btn_subscribe");
        assertNotNull(window.getFragmentManager().findFragmentByTag(IapSubscriptionsDialogFragment.TAG));
    }

    @Test
    public void theShareButtonSharesTheFormsValuesWhichTheFactoryNeedsTheControlsFor() throws Exception {
        Activity window = open(app("{id: 'btn_share', type: 'ShareButton', title: 'Share'}"));
        noteField(window).setText("Water the north field");
        tap(window, "btn_share");
        Intent chooser = shadowOf(window).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is each value prefixed with its control's name, and the subject is the
        // tab's title.
        assertEquals("Note: Water the north field", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Home", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // without the form's controls the factory can't make the share's action
        FormView form = form(window);
        try {
            // The factory is given only the form value and the parent view, and building the share
            // button's listener throws InvalidParameterException.
            new SButtonActionFactory().setFormValue(form.getFormValue()).setParentView(form)
                    .getListener((SView) view(form, "btn_share"));
            fail();
        } catch (InvalidParameterException expected) {
            // as the factory's comment says
        }
    }

    @Test
    public void aBrowserButtonSavesAFileByTheServersTypeAndOpensItAsThatType_orSaysItCant() throws Exception {
        // format=xlsx asks the server for the report as a spreadsheet. The second button points at
        // a file the server does not have.
        String export = server.server().getUrl() + "/reports/42/1?format=xlsx";
        Activity window = open(app("{id: 'btn_file', type: 'BrowserButton', fileDownload: true, url: '" + export + "'}",
                "{id: 'btn_gone', type: 'BrowserButton', fileDownload: true, url: '" + server.server().getUrl() + "/files/missing.txt'}"));
        while (shadowOf(window).getNextStartedActivity() != null) {
            // what the window itself started
        }
        tap(window, "btn_file");
        waitFor(() -> shadowOf(window).peekNextStartedActivity() != null);
        Intent view = shadowOf(window).getNextStartedActivity();
        // The view intent takes its MIME type from the type the server sent for the download.
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", view.getType());
        // Computes the cached file's path from the URL and the extension, which gives the file the
        // button saved.
        File saved = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(export, "xlsx");
        assertEquals(saved.getName(), view.getData().getLastPathSegment());
        // An xlsx file is a zip archive, so finding its first sheet's entry shows the file was
        // saved whole.
        try (ZipFile zip = new ZipFile(saved)) {
            assertNotNull(zip.getEntry("xl/worksheets/sheet1.xml"));
        }

        tap(window, "btn_gone");
        // The missing file produces a toast instead of starting a view intent.
        waitFor(() -> "Can't download the file".equals(ShadowToast.getTextOfLatestToast()));
    }
}
