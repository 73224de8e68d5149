/*
 * Tests form submission end to end against ServerRule. submitApp adds data sources and forms to
 * the example app. The submit helper first saves a FormSubmitTaskRecord and then runs
 * AsyncFormSubmit on it, the same way the submit button does. Forms sent offline wait as
 * unfinished records until OfflineSubmitService sends them, and waiting() shows which records are
 * still unfinished. The tests also cover the auto-update form sent by ShadowSubmitService, related
 * rows (one-to-many and many-to-many), uploaded files, shared reports, the progress dialog, and a
 * card form that runs a server operation.
 */
package com.solrafen.snappii.submit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.broadcastreceiver.ConnectivityChangeReceiver;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.dynamic.ListInputAddEditForm;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.DatasourceSynchronizer;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.service.OfflineSubmitService;
import com.solrafen.snappii.service.ShadowSubmitService;
import com.solrafen.snappii.service.geotracking.TrackingSynchronizer;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.ui.listeners.SharedReportListener;
import com.solrafen.snappii.ui.view.CustomProgressDialog;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FormSubmitTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * The example app with an order form (its file, its lines in a child data source, and a
     * report), the auto-update visit form, an archive form and the user's cards.
     */
    private static JsonObject submitApp() throws Exception {
        // Orders (6) and their lines (7) are linked one-to-many by orderKey. Visits (8) feed the
        // auto-update form, and Archive (9) is added last so that later tests can remove it.
        JsonObject app = ServerRule.exampleApp();
        JsonObject config = app.getAsJsonObject("config");
        // Both sides of the order relationship carry the same link, so each data source knows it.
        String lines = "{type: 'ONE_TO_MANY', parentDataSourceId: 6, childDataSourceId: 7, parentIdField: 'orderKey', childIdField: 'orderKey'}";
        for (String dataSource : new String[]{
                "{id: 6, name: 'Orders', fields: [{id: 'customer'}, {id: 'receipt'}, {id: 'orderKey'}], relationships: [" + lines + "]}",
                "{id: 7, name: 'Order lines', fields: [{id: 'item'}, {id: 'orderKey'}], relationships: [" + lines + "]}",
                "{id: 8, name: 'Visits', fields: [{id: 'company'}, {id: 'device'}, {id: 'title'}]}",
                "{id: 9, name: 'Archive', fields: [{id: 'note'}]}"}) {
            config.getAsJsonArray("dataSources").add(JsonParser.parseString(dataSource));
        }
        // Only in_customer gets this frame.
        String frame = ", frame: {x: 10, y: 10, width: 300, height: 40}";
        for (String tab : new String[]{
                "{id: 'tab_order', type: 'UniversalForm', title: 'Order', submitStartedMessage: 'Sending order', controls: ["
                        + "{id: 'in_customer', type: 'TextInput', fieldId: {id: 'customer'}" + frame + "},"
                        + "{id: 'doc_receipt', type: 'DocumentUploadInput', urlFieldId: {id: 'receipt'}, imageFieldId: {id: '_dontuse_'}},"
                        + "{id: 'tbl_lines', type: 'TableInput', dataSourceId: 7, controls: [{id: 'in_item', type: 'TextInput', fieldId: {id: 'item'}}]}],"
                        + "actions: [{type: 'dataSource', dataSourceId: 6}, {type: 'sharedReport'}]}",
                "{id: 'tab_visit', type: 'UniversalForm', title: 'Visit', autoFillSettings: {dataSourceId: 8}, controls: ["
                        + "{id: 'in_company', type: 'TextInput', name: 'Company', fieldId: {id: 'company'}},"
                        + "{id: 'in_device', type: 'TextInput', name: 'Device', fieldId: {id: 'device'}, defaultValue: '<deviceid>'},"
                        + "{id: 'calc_title', type: 'CalculatedField', name: 'Title', fieldId: {id: 'title'}, fieldType: 'TEXT', formula: '<Company> & \" visit\"'}],"
                        + "actions: [{type: 'dataSource', dataSourceId: 8, submissionType: 'ADD'}]}",
                "{id: 'tab_archive', type: 'UniversalForm', title: 'Archive', controls: [{id: 'in_archived', type: 'TextInput', fieldId: {id: 'note'}}],"
                        + "actions: [{type: 'dataSource', dataSourceId: 9}]}",
                "{id: 'tab_account', type: 'UniversalForm', title: 'Account', controls: [{id: 'in_cards', type: 'CardInput', title: 'Cards',"
                        + "controls: [{id: 'in_card_number', type: 'TextInput', name: 'Number', fieldId: {id: 'number'}}]}]}"}) {
            config.getAsJsonArray("tabs").add(JsonParser.parseString(tab));
        }
        // Makes tab_visit the form that ShadowSubmitService fills and sends on its own.
        config.addProperty("autoUpdateFormId", "tab_visit");
        // Seeds Visits with one Acme row, so the server holds one visit before any submit.
        app.getAsJsonObject("dataSources").add("8", JsonParser.parseString("[{company: 'Acme'}]"));
        return app;
    }

    private Activity launch(JsonObject app) throws Exception {
        // The app must be served before launch, because launching loads its configuration from the
        // server.
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getParentFile());
        return AppLoadTest.launch().get();
    }

    private static UniversalForm form(String id) {
        // Throws ClassCastException if the id names a control that isn't a UniversalForm.
        return (UniversalForm) SnappiiApplication.getConfig().getControlById(id);
    }

    /**
     * Arguments alternate between a control id and its text, so values("tab_archive",
     * "in_archived", "note") gives one SValue. An odd count throws at controlAndText[i + 1].
     */
    private static SFormValue values(String formId, String... controlAndText) {
        SFormValue values = new SFormValue(formId);
        // Starts from an empty row, which makes the form add a row unless a test later sets an
        // existing one.
        values.setDatasourceItem(DatasourceItem.createEmpty());
        for (int i = 0; i < controlAndText.length; i += 2) {
            SValue value = new SValue(controlAndText[i]);
            value.setTextValue(controlAndText[i + 1]);
            // Marks each value as filled so that it is sent.
            value.setEmpty(false);
            values.addControlValue(value);
        }
        return values;
    }

    private static STableInputValue lines(String... items) {
        STableInputValue lines = new STableInputValue();
        lines.setControlId("tbl_lines");
        for (String item : items) {
            // Each table row is its own SFormValue under the table's id, holding one in_item
            // value.
            lines.getRows().add(values("tbl_lines", "in_item", item));
        }
        return lines;
    }

    /**
     * Keeps the submit and runs it, as the submit button does, and waits for its results.
     */
    private static List<ActionResult> submit(Context context, UniversalForm form, SFormValue values, boolean quiet,
                                             SharedReportListener listener, Boolean... pendingQueriesAllowed) throws Exception {
        // Compiles and saves the task before it runs, the same order the submit button uses, so a
        // send that doesn't finish leaves an unfinished record behind.
        FormSubmitTaskRecord record = SubmitUtils.compileSubmitTask(form, values, SubmitUtils.getFormAction(form));
        SubmitUtils.saveFormSubmissionTask(context, record);
        final List<List<ActionResult>> done = new ArrayList<>();
        new AsyncFormSubmit(context, record, quiet, listener) {
            @Override
            public void onFormSubmitted(List<ActionResult> results) {
                done.add(results);
            }
        }.execute(pendingQueriesAllowed);
        // Polls for up to 500 × 20 ms, about 10 s, and idles the main looper so the result
        // callback posted there can run. If no result arrives, done.get(0) throws.
        for (int i = 0; i < 500 && done.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return done.get(0);
    }

    private List<FormSubmitTaskRecord> waiting() throws Exception {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(application);
        try {
            // The helper is closed in finally, even when the query throws.
            return helper.getUnfinished();
        } finally {
            helper.close();
        }
    }

    private static String text(JsonObject row, String field) {
        // Returns null for a field the row doesn't have, so a missing field and a present one can
        // both be compared.
        return row.has(field) ? row.get(field).getAsString() : null;
    }

    /**
     * The text field of a form's page that the user types into.
     */
    private static EditText textField(View view) {
        // Searches depth first and returns the first EditText, or null when the tree has none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = textField(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aFilledOrderArrivesWithItsFileLinesAndReportAndAnUpdateChangesItsRow() throws Exception {
        Activity activity = launch(submitApp());
        UniversalForm order = form("tab_order");
        SFormValue values = values("tab_order");
        FormView page = new FormView(activity, order, values, 0);
        // The values start without a customer, so typing into the page's field is what sets
        // in_customer.
        textField(page).setText("Ann's shop");
        File receipt = new File(application.getFilesDir(), "receipt.pdf");
        // Writes a small real file, so the upload has bytes to send.
        Files.write(receipt.toPath(), "%PDF-1.4 receipt".getBytes(StandardCharsets.US_ASCII));
        SDocumentValue document = new SDocumentValue();
        document.setControlId("doc_receipt");
        document.setPath(receipt.getPath());
        values.addControlValue(document);
        values.addControlValue(lines("Tea", "Cocoa"));
        final List<SharedReport> reports = new ArrayList<>();
        List<ActionResult> results = submit(activity, order, values, false, new SharedReportListener() {
            @Override
            public void shareReportReceived(List<SharedReport> received) {
                reports.addAll(received);
            }
        });

        // There are two results, one for each action of the order form: the data source write and
        // the shared report.
        assertEquals(2, results.size());
        assertTrue(results.get(0).isSuccess() && results.get(1).isSuccess());
        List<JsonObject> orders = server.server().rows(42, 6);
        assertEquals(1, orders.size());
        assertEquals("Ann's shop", text(orders.get(0), "customer"));
        String url = text(orders.get(0), "receipt");
        // The receipt field holds a URL to the uploaded file under the server's /files/ path, not
        // the local path.
        assertTrue(url, url.startsWith(server.server().getUrl() + "/files/"));
        // the lines carry their order's key
        String orderKey = text(orders.get(0), "orderKey");
        assertFalse(orderKey.isEmpty());
        List<JsonObject> orderLines = server.server().rows(42, 7);
        assertEquals(new HashSet<>(Arrays.asList("Tea", "Cocoa")),
                new HashSet<>(Arrays.asList(text(orderLines.get(0), "item"), text(orderLines.get(1), "item"))));
        assertEquals(orderKey, text(orderLines.get(0), "orderKey"));
        assertEquals(orderKey, text(orderLines.get(1), "orderKey"));
        // the dialog showed the upload to its end, then the form's message
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomProgressDialog);
        assertEquals("Sending order", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ProgressBar bar = dialog.findViewById(android.R.id.progress);
        // back to running without end; the percentage it reached stays behind
        assertTrue(bar.isIndeterminate());
        // An indeterminate bar reports no progress, so the test turns that off to read the 100
        // that the upload reached.
        bar.setIndeterminate(false);
        assertEquals(100, bar.getProgress());
        assertEquals(1, reports.size());
        assertEquals(SharedReport.Type.PDF, reports.get(0).type);
        assertEquals("tab_order", reports.get(0).formId);
        // Nothing is left unfinished after a full success.
        assertTrue(waiting().isEmpty());

        // the same form, opened on the row, updates it
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(6);
        DatasourceItem row = DataSourceManager.getInstance().selectSync(query).getItems().get(0);
        SFormValue edit = values("tab_order", "in_customer", "Ann Lee's shop");
        edit.setDatasourceItem(row);
        // Mode 2, together with the existing row, makes the submit update that row instead of
        // adding one.
        edit.setMode(2);
        assertTrue(submit(activity, order, edit, true, null).get(0).isSuccess());
        orders = server.server().rows(42, 6);
        // There is still one order, with the new name and the key it had before.
        assertEquals(1, orders.size());
        assertEquals("Ann Lee's shop", text(orders.get(0), "customer"));
        assertEquals(orderKey, text(orders.get(0), "orderKey"));
    }

    @Test
    public void anOfflineSubmitWaitsUntilTheOfflineServiceSendsItWithThePlacesAndQueries() throws Exception {
        JsonObject app = submitApp();
        launch(app);
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With the network gone, the submits below can't be sent and wait on the device.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SFormValue order = values("tab_order", "in_customer", "Offline shop");
        order.addControlValue(lines("Tea"));
        // An offline submit with pendingQueriesAllowed false returns no results.
        assertTrue(submit(application, form("tab_order"), order, true, null, false).isEmpty());
        submit(application, form("tab_archive"), values("tab_archive", "in_archived", "old note"), true, null, false);
        // an order whose receipt is gone before the device is online
        SFormValue lost = values("tab_order", "in_customer", "Lost receipt");
        SDocumentValue receipt = new SDocumentValue();
        receipt.setControlId("doc_receipt");
        // The path points at a file that is never written, so this order can never be uploaded.
        receipt.setPath(new File(application.getFilesDir(), "gone.pdf").getPath());
        lost.addControlValue(receipt);
        submit(application, form("tab_order"), lost, true, null, false);
        // Keeps a place for session "s1", which the offline service sends later.
        TrackingSynchronizer.get().keepLocation(application, "s1", 52.5, 13.4, 1000L);
        // Writes made straight through DataSourceManager succeed offline and wait in the
        // data-source queue, not as form tasks.
        assertTrue(DataSourceManager.getInstance().add(9, Collections.singletonMap("note", "Queued note")).isSuccess());
        Map<String, String> queued = new HashMap<>();
        queued.put("customer", "Queued shop");
        assertTrue(DataSourceManager.getInstance().add(6, queued).isSuccess());
        // Three form tasks wait (the order, the archive and the lost receipt), and nothing has
        // reached the server.
        assertEquals(3, waiting().size());
        assertTrue(server.server().rows(42, 6).isEmpty());

        // the server drops the archive, and the device comes online
        JsonArray dataSources = app.getAsJsonObject("config").getAsJsonArray("dataSources");
        // Removes Archive (9), the last data source in submitApp, so the server now refuses
        // archive writes.
        dataSources.remove(dataSources.size() - 1);
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getParentFile());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Clearing earlier starts leaves the service that the connectivity receiver starts as the
        // next one.
        shadowOf(application).clearStartedServices();
        new ConnectivityChangeReceiver().onReceive(application, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        final Intent intent = shadowOf(application).getNextStartedService();
        final IntentServiceController<OfflineSubmitService> service = Robolectric.buildIntentService(OfflineSubmitService.class, intent).create();
        Thread first = new Thread(new Runnable() {
            @Override
            public void run() {
                // Calls onHandleIntent directly on another thread, so that this start can block
                // while the test thread holds the lock.
                ReflectionHelpers.callInstanceMethod(service.get(), "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
        });
        // Holding the TrackingSynchronizer monitor blocks the first start when it syncs the
        // places.
        synchronized (TrackingSynchronizer.get()) {
            // the first start waits on the places' sync; a second start meanwhile does nothing
            first.start();
            // Waits up to 2000 × 5 ms, about 10 s, for the thread to be BLOCKED on that monitor.
            for (int i = 0; i < 2000 && first.getState() != Thread.State.BLOCKED; i++) {
                Thread.sleep(5);
            }
            assertEquals(Thread.State.BLOCKED, first.getState());
            // A second start runs while the first is still blocked, and the empty order rows show
            // that it sent nothing.
            service.handleIntent();
            assertTrue(server.server().rows(42, 6).isEmpty());
        }
        // Once the lock is released the first start finishes the whole queue, within 20 s.
        first.join(20000);
        assertFalse(first.isAlive());
        ShadowLooper.idleMainLooper();

        List<String> customers = new ArrayList<>();
        for (JsonObject row : server.server().rows(42, 6)) {
            customers.add(text(row, "customer"));
        }
        // The offline order and the queued add both arrived, while the order without its file did
        // not.
        assertEquals(new HashSet<>(Arrays.asList("Offline shop", "Queued shop")), new HashSet<>(customers));
        assertEquals("Tea", text(server.server().rows(42, 7).get(0), "item"));
        assertEquals("s1", text(server.server().locations(42).get(0), "sessionId"));
        // the write that the server refused didn't hold up the next, and is dropped
        assertEquals(0, new DatasourceSynchronizer(application, SnappiiApplication.getConfig()).getCount());
        // the order without its file failed for good; the archive's submit failed again, and waits
        List<FormSubmitTaskRecord> left = waiting();
        // The lost-receipt order is gone for good, while the archive submit failed again and is
        // kept for the next run.
        assertEquals(1, left.size());
        assertEquals("tab_archive", left.get(0).getFormControlId());
        BusMessages.FormSubmitResults told = EventBus.getDefault().getStickyEvent(BusMessages.FormSubmitResults.class);
        // The sticky event reports the failed submit to anyone who subscribes later.
        assertFalse(told.success);
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (android.app.Notification notification : shadowOf(notifications).getAllNotifications()) {
            texts.add(String.valueOf(shadowOf(notification).getContentText()));
        }
        assertTrue(texts.toString(), texts.contains("Data sync failed"));
        // the sent order's report downloads in the background and is listed on the device
        SelectDataQuery reports = new SelectDataQuery();
        reports.setDataSourceId(DataSourceManager.SHARED_REPORTS);
        // Waits up to about 10 s for the background report download to list the report among the
        // shared reports.
        for (int i = 0; i < 500 && DataSourceManager.getInstance().selectSync(reports).getItems().isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, DataSourceManager.getInstance().selectSync(reports).getItems().size());
    }

    @Test
    public void theAutoUpdateFormIsFilledCalculatedAndSubmittedWithoutAScreen() throws Exception {
        launch(submitApp());
        // Clears earlier activities and services, so the next started service is this one and any
        // activity found afterwards was started by it.
        shadowOf(application).clearNextStartedActivities();
        shadowOf(application).clearStartedServices();
        ShadowSubmitService.startService(application);
        Robolectric.buildIntentService(ShadowSubmitService.class, shadowOf(application).getNextStartedService()).create().handleIntent();

        List<JsonObject> visits = server.server().rows(42, 8);
        // Two visits: the seeded Acme row and the new one at index 1.
        assertEquals(2, visits.size());
        // The form was filled from the Acme row of Visits, the source named in its
        // autoFillSettings.
        assertEquals("Acme", text(visits.get(1), "company"));
        // The '<deviceid>' default is replaced by the device's id.
        assertEquals(Utils.getDeviceId(), text(visits.get(1), "device"));
        // The formula '<Company> & " visit"' joins "Acme" and " visit" into "Acme visit".
        assertEquals("Acme visit", text(visits.get(1), "title"));
        // Nothing was shown on screen.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void aSubmitWhoseProgressDialogCantShowStillSendsTheForm() throws Exception {
        launch(submitApp());
        // the application is no window to show the dialog in
        assertTrue(submit(application, form("tab_archive"), values("tab_archive", "in_archived", "note"), false, null).get(0).isSuccess());
        assertEquals("note", text(server.server().rows(42, 9).get(0), "note"));
    }

    private static DatasourceItem row(int dataSourceId, int index) throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        // Throws if the source holds no more than index rows.
        return DataSourceManager.getInstance().selectSync(query).getItems().get(index);
    }

    @Test
    public void anEditedTeamsMembersReplaceItsOldOnes_withoutTheServersLinksItsSubmitsFail() throws Exception {
        JsonObject app = submitApp();
        JsonObject config = app.getAsJsonObject("config");
        // Links Teams (10) and Members (11) through the Team members table (12), whose currentId
        // holds the team key and relatedId the member key.
        String members = "{type: 'MANY_TO_MANY', parentDataSourceId: 10, childDataSourceId: 11, parentIdField: 'teamKey', childIdField: 'memberKey', junctionTableId: 12}";
        for (String dataSource : new String[]{"{id: 10, name: 'Teams', fields: [{id: 'name'}, {id: 'teamKey'}], relationships: [" + members + "]}",
                "{id: 11, name: 'Members', fields: [{id: 'member'}, {id: 'memberKey'}], relationships: [" + members + "]}",
                "{id: 12, name: 'Team members', fields: [{id: 'currentId'}, {id: 'relatedId'}]}"}) {
            config.getAsJsonArray("dataSources").add(JsonParser.parseString(dataSource));
        }
        config.getAsJsonArray("tabs").add(JsonParser.parseString("{id: 'tab_team', type: 'UniversalForm', title: 'Team', controls: ["
                + "{id: 'in_team', type: 'TextInput', fieldId: {id: 'name'}}, {id: 'tbl_members', type: 'TableInput', dataSourceId: 11,"
                + " controls: [{id: 'in_member', type: 'TextInput', fieldId: {id: 'member'}}]}], actions: [{type: 'dataSource', dataSourceId: 10}]}"));
        config.getAsJsonArray("tabs").add(JsonParser.parseString("{id: 'tab_member', type: 'UniversalForm', title: 'Member', controls: ["
                + "{id: 'in_joiner', type: 'TextInput', fieldId: {id: 'member'}}], actions: [{type: 'dataSource', dataSourceId: 11}]}"));
        app.getAsJsonObject("dataSources").add("10", JsonParser.parseString("[{snappii_primary_key: 'reds', name: 'Reds', teamKey: 'team-reds'}]"));
        app.getAsJsonObject("dataSources").add("11", JsonParser.parseString("[{member: 'Ann', memberKey: 'm-ann'}]"));
        // Ann is linked to the Reds in the seeded junction table.
        app.getAsJsonObject("dataSources").add("12", JsonParser.parseString("[{currentId: 'team-reds', relatedId: 'm-ann'}]"));
        launch(app);

        // the team edited with its member Ann and a new row for Bo
        SFormValue team = values("tab_team", "in_team", "Reds");
        team.setDatasourceItem(row(10, 0));
        team.setMode(2);
        SFormValue ann = values("tbl_members", "in_member", "Ann");
        ann.setDatasourceItem(row(11, 0));
        SFormValue bo = values("tbl_members", "in_member", "Bo");
        // a new row, as the table's add form makes it, has no row of the data source yet
        bo.setDatasourceItem(null);
        STableInputValue table = new STableInputValue();
        table.setControlId("tbl_members");
        table.getRows().addAll(Arrays.asList(ann, bo));
        team.addControlValue(table);
        assertTrue(submit(application, form("tab_team"), team, true, null).get(0).isSuccess());
        List<String> names = new ArrayList<>();
        for (JsonObject member : server.server().rows(42, 11)) {
            // Only rows marked as not deleted count, so Ann and Bo are the team's current members.
            if ("false".equals(text(member, "snappii_is_deleted"))) {
                names.add(text(member, "member"));
            }
        }
        assertEquals(Arrays.asList("Ann", "Bo"), names);

        // the server no longer keeps the links: the team's old links can't go, and a member added
        // to the team isn't linked to it
        config.getAsJsonArray("dataSources").remove(config.getAsJsonArray("dataSources").size() - 1);
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getParentFile());
        // The same edit now fails, because the team's old links can't be removed.
        assertFalse(submit(application, form("tab_team"), team, true, null).get(0).isSuccess());
        SFormValue joiner = values("tab_member", "in_joiner", "Cy");
        // A new member row created as a child of the Reds, so the submit must also link it to the
        // team.
        joiner.setDatasourceItem(DatasourceItem.createEmptyChild(row(10, 0), 11));
        assertFalse(submit(application, form("tab_member"), joiner, true, null).get(0).isSuccess());
        // After the app is served again the server holds one member row, so Cy was not stored.
        assertEquals(1, server.server().rows(42, 11).size());
    }

    @Test
    public void aCardsAddFormKeptWithItsSubmitRunsTheServersAddCardOperation() throws Exception {
        launch(submitApp());
        AbstractListInput cards = (AbstractListInput) SnappiiApplication.getConfig().getControlById("in_cards");
        // An add form with id "card_add" for the card list, built with no first argument.
        ListInputAddEditForm addCard = new ListInputAddEditForm(null, cards, DataSourceEnums.SubmissionType.ADD, "card_add");
        submit(application, addCard, values("card_add", "in_card_number", "4242 4242 4242 4242"), true, null);

        JsonObject operation = server.server().customOperations(42).get(0);
        // The card form runs the server's submitAddCard operation on data source -5 instead of
        // writing a row.
        assertEquals("submitAddCard", text(operation, "operationName"));
        assertEquals(-5, operation.get("dataSourceId").getAsInt());
        // The input is keyed by the control's name, "Number", not by its field id.
        assertEquals("4242 4242 4242 4242", text(operation.getAsJsonObject("input"), "Number"));
        // The kept task finished, so nothing waits.
        assertTrue(waiting().isEmpty());
    }
}
