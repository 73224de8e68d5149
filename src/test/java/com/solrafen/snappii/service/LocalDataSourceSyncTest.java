/*
 * Tests LocalDataSourceSynchronizeService, which copies the served rows of data source 2 into the
 * device's local store once. After a successful copy it records that source's id in AppPrefs.
 * Sources that fail to load or parse are not recorded, so a later run retries them. The last test
 * fakes preferences at version 3 and checks that DefaultAppPrefsProvider migrates them to version
 * 4, marking the sources that already hold local data.
 */
package com.solrafen.snappii.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.application.DefaultAppPrefsProvider;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.preferences.AppPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocalDataSourceSyncTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Reads data source 2 from the device synchronously, so the counts reflect what the sync
     * stored.
     */
    private static DataSourceSelectResult notes() throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(2);
        return DataSourceManager.getInstance().selectSync(query);
    }

    /**
     * Runs the intent service's handleIntent on the test thread, so the sync has finished when
     * this returns.
     */
    private static void runSync() {
        Intent intent = LocalDataSourceSynchronizeService.createIntent(RuntimeEnvironment.getApplication());
        Robolectric.buildIntentService(LocalDataSourceSynchronizeService.class, intent).create().handleIntent();
    }

    @Test
    public void localDataSourcesAreCopiedOnceWithoutDeletedRows() throws Exception {
        AppLoadTest.launch();
        // Before any sync the local source is empty.
        assertEquals(0, notes().getTotal());

        runSync();
        DataSourceSelectResult copied = notes();
        assertEquals(1, copied.getTotal());
        DatasourceItem note = copied.getItems().get(0);
        assertEquals("Check the north field", note.getValues().get("note").getTextValue());
        // the device gave the row its own system fields
        String serverKey = server.server().rows(42, 2).get(0).get(DataField.PRIMARY_KEY).getAsString();
        // The keys differ because the copy gets new system fields on the device instead of keeping
        // the server's.
        assertFalse(serverKey.equals(note.getPrimaryKey()));
        AppPrefs prefs = SnappiiApplication.getInstance().getAppModule().getAppPrefsProvider().getAppPrefs();
        // The list holds the source id as a Long, here 2.
        assertEquals(Collections.singletonList(2L), prefs.getSynchronizedLocalDataSources());

        runSync();
        // A second run finds the id already recorded and adds no duplicate row, so the count stays
        // 1.
        assertEquals(1, notes().getTotal());
    }

    @Test
    public void aSourceThatCouldNotBeReadIsLeftForTheNextRun() throws Exception {
        AppLoadTest.launch();
        // With the server stopped the rows can't be fetched, so nothing may be marked as done.
        server.server().stop();
        runSync();
        AppPrefs prefs = SnappiiApplication.getInstance().getAppModule().getAppPrefsProvider().getAppPrefs();
        assertTrue(prefs.getSynchronizedLocalDataSources().isEmpty());
    }

    @Test
    public void aSourceWhoseAnswerCouldNotBeReadIsLeftForTheNextRun() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        // Puts an object where the note's text is expected, so the served answer arrives but can't
        // be read into a row.
        app.getAsJsonObject("dataSources").getAsJsonArray("2").get(0).getAsJsonObject()
                .add("note", JsonParser.parseString("{text: 'Check the north field'}"));
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getParentFile());
        AppLoadTest.launch();
        runSync();
        AppPrefs prefs = SnappiiApplication.getInstance().getAppModule().getAppPrefsProvider().getAppPrefs();
        assertTrue(prefs.getSynchronizedLocalDataSources().isEmpty());
    }

    @Test
    public void migratingOldPrefsMarksLocalDataSourcesThatHoldData() throws Exception {
        AppLoadTest.launch();
        runSync();
        SnappiiAppModule module = SnappiiApplication.getInstance().getAppModule();
        AppPrefs prefs = module.getAppPrefsProvider().getAppPrefs();
        // Clears the list and sets the stored version back to 3 in "appInfo42", which makes the
        // preferences look like an older install.
        prefs.setSynchronizedLocalDataSources(Collections.<Long>emptyList());
        RuntimeEnvironment.getApplication().getSharedPreferences("appInfo42", Context.MODE_PRIVATE).edit()
                .putInt("prefsVersion", 3).commit();

        // A new provider reads the version-3 preferences and migrates them. Source 2 already holds
        // the row from the earlier sync, so it is marked, and the version is raised to 4.
        AppPrefs migrated = new DefaultAppPrefsProvider(module).getAppPrefs();
        assertEquals(Collections.singletonList(2L), migrated.getSynchronizedLocalDataSources());
        assertEquals(4, RuntimeEnvironment.getApplication().getSharedPreferences("appInfo42", Context.MODE_PRIVATE)
                .getInt("prefsVersion", 0));
    }
}
