/*
 * Drives the app load against the stub server from ServerRule, which serves the example app.
 * StartApp.launch starts the manifest's launcher, runs the load service it starts, and waits for
 * the sticky AppLoadedMessage or AppLoadError. The tests then read the Config, the launcher's
 * screen text and the application's state, or serve a changed copy of the example under another
 * app id to get load errors. The last test calls LiveAppLoader directly (init, prepareLoading,
 * load) to show that the data kept on the device serves a load after the server stops.
 */
package com.solrafen.snappii.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.application.exceptions.CustomizableAppBlockedException;
import com.solrafen.snappii.application.exceptions.CustomizableAppException;
import com.solrafen.snappii.application.live.LiveAppLoader;
import com.solrafen.snappii.application.live.LiveAppModule;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.service.LocalDataSourceSynchronizeService;
import com.solrafen.snappii.ui.activities.BaseSplashScreen;
import com.solrafen.snappii.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppLoadTest {
    /**
     * Per test, the rule starts a fresh stub server, clears sticky events left by earlier tests
     * and points the processor URL setting at the new server, so the sticky event a test reads
     * comes from its own load.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Starts the launcher as Android would, runs the service it starts, and waits for the load.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<BaseSplashScreen> launch() throws Exception {
        // The cast is unchecked and holds only while the manifest's launcher activity is a
        // BaseSplashScreen.
        return (ActivityController<BaseSplashScreen>) StartApp.launch();
    }

    private static String screen(ActivityController<BaseSplashScreen> launcher) {
        // After a failed load, the first child of the launcher's content view is the TextView with
        // the error text; a view of any other kind makes this cast throw.
        ViewGroup content = launcher.get().findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void theLauncherLoadsTheAppFromTheServer() throws Exception {
        launch();
        // The sticky event stays on the bus after the load, so it can be read here even though the
        // test registered no subscriber.
        BusMessages.AppLoadedMessage loaded = EventBus.getDefault().getStickyEvent(BusMessages.AppLoadedMessage.class);
        Config config = loaded.appModule.getConfig();
        assertSame(config, SnappiiApplication.getConfig());
        assertEquals("Field Notes", config.getName());
        assertEquals(4, config.getTabs().size());
        assertEquals("Welcome to Field Notes", ((Label) config.getControlById("lbl_welcome")).getText());
        assertEquals(6, config.getDataSources().length);
        assertEquals(Color.rgb(33, 33, 33), SnappiiApplication.getAppTheme().getForegroundColor());

        // texts, fonts, storage and location come with the load
        assertEquals("OK", Utils.getLocalString("okButton"));
        // The font is written under the files directory, in a folder named after the app id 42, so
        // a non-empty file there shows that the load stored it.
        assertTrue(new File(application.getFilesDir(), "42/fonts/Verdana").length() > 0);
        assertNotNull(LocationProvider.getStrategy());
        assertEquals(3L, ((LiveAppModule) loaded.appModule).getAppInfo().getVersion());

        // StartApp.launch cleared the started services and then took the load service off the
        // queue, so the next started service is the one the finished load asked for.
        Intent sync = shadowOf(application).getNextStartedService();
        assertEquals(LocalDataSourceSynchronizeService.class.getName(), sync.getComponent().getClassName());
    }

    @Test
    public void aBlockedAppAndAnAppWhoseInfoCantBeReadAreLoadErrors() throws Exception {
        JsonObject blocked = ServerRule.exampleApp();
        // The new app id keeps this served copy apart from example app 42, and removing isActive
        // from the info makes the load end in a CustomizableAppBlockedException.
        blocked.addProperty("appId", 43);
        blocked.getAsJsonObject("info").remove("isActive");
        server.server().addApp(blocked.toString(), ServerRule.EXAMPLE_APP.getParentFile());
        // The launcher takes the id of the app to load from this setting, as the request id 43 in
        // the error shows.
        application.getSharedPreferences(DefaultProcessorUrlProvider.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(BaseSplashScreen.APP_ID, "43").commit();
        ActivityController<BaseSplashScreen> launcher = launch();
        BusMessages.AppLoadError error = EventBus.getDefault().getStickyEvent(BusMessages.AppLoadError.class);
        assertTrue(error.error instanceof CustomizableAppBlockedException);
        assertEquals(43, error.request.getAppId());
        assertEquals("App is blocked", screen(launcher));
        assertNull(SnappiiApplication.getConfig());

        // the server's config answer would do, but no info, answered or kept, says the app may run
        JsonObject unreadable = ServerRule.exampleApp();
        unreadable.addProperty("appId", 44);
        // A string where the info object should be can't be read as the app's info, so the load
        // fails with a CustomizableAppException and its own message.
        unreadable.addProperty("info", "unreadable");
        server.server().addApp(unreadable.toString(), ServerRule.EXAMPLE_APP.getParentFile());
        application.getSharedPreferences(DefaultProcessorUrlProvider.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(BaseSplashScreen.APP_ID, "44").commit();
        launcher = launch();
        error = EventBus.getDefault().getStickyEvent(BusMessages.AppLoadError.class);
        assertTrue(String.valueOf(error.error), error.error instanceof CustomizableAppException);
        assertEquals("The app's info can't be read", screen(launcher));
        assertNull(SnappiiApplication.getConfig());
    }

    @Test
    public void theConfigIsKeptByAppAndUserAndReadBackWithoutTheServer() throws Exception {
        launch();
        // A successful load keeps the config JSON in the preferences named 42_0 under the key
        // config; the default makes the check fail when nothing was kept.
        assertTrue(PreferenceManager.getConfigStoragePreferences("42_0").getString("config", "").contains("Field Notes"));

        // a config answer that doesn't parse leaves the kept one
        JsonObject broken = ServerRule.exampleApp();
        // An object where the name's string should be makes Config parsing throw a
        // JsonSyntaxException.
        broken.getAsJsonObject("config").add("name", new JsonObject());
        server.server().addApp(broken.toString(), ServerRule.EXAMPLE_APP.getParentFile());
        LiveAppLoader reload = new LiveAppLoader(new LiveAppModule(application, NewSnappiiRequestor.getSharedInstance(),
                new AppLoadRequest(42)));
        reload.init();
        try {
            reload.load(true);
            fail();
        } catch (JsonSyntaxException expected) {
            // The throw leaves the kept config in place, so it still parses with the old name.
            assertEquals("Field Notes", Config.fromJson(PreferenceManager.getConfigStoragePreferences("42_0").getString("config", "")).getName());
        }

        // From here on no server answers, so the offline loader can get its info and config only
        // from what the device kept.
        server.server().stop();
        LiveAppLoader offline = new LiveAppLoader(new LiveAppModule(application, NewSnappiiRequestor.getSharedInstance(),
                new AppLoadRequest(42)));
        offline.init();
        // the app's info comes from what was kept
        offline.prepareLoading();
        assertEquals(3L, offline.getAppModule().getAppInfo().getVersion());
        offline.load(false);
        assertEquals("Field Notes", SnappiiApplication.getConfig().getName());
        // The load also installs the loader's own module on the application.
        assertSame(offline.getAppModule(), SnappiiApplication.getInstance().getAppModule());
    }
}
