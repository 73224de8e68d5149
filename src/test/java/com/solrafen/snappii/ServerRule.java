package com.solrafen.snappii;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.application.live.LiveAppModule;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * Test helper: the server replacement on a free port with the README's example app, and the
 * app's server setting pointed at it.
 */
public class ServerRule extends ExternalResource {
    public static final File EXAMPLE_APP = new File("examples/demo-app.json");

    private StubServer server;

    @Override
    protected void before() throws Throwable {
        // the app's events outlive a test: none of an earlier test's may reach this one's window
        EventBus.getDefault().removeAllStickyEvents();
        server = StubServer.start(0);
        server.addApp(EXAMPLE_APP);
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(DefaultProcessorUrlProvider.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(DefaultProcessorUrlProvider.PROCESSOR_URL, server.getProcessorUrl()).commit();
    }

    @Override
    protected void after() {
        StartApp.closeStartedActivities();
        server.stop();
    }

    public StubServer server() {
        return server;
    }

    /**
     * The example app's file as JSON, to read its parts or serve a changed copy.
     */
    public static JsonObject exampleApp() throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(EXAMPLE_APP.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Serves the app with this tab first, its controls without a frame one under the other, and
     * starts it from the launcher: its window.
     */
    public Activity open(JsonObject app, JsonObject tab) throws Exception {
        int y = 10;
        for (JsonElement control : tab.getAsJsonArray("controls")) {
            if (!control.getAsJsonObject().has("frame")) {
                control.getAsJsonObject().add("frame", JsonParser.parseString("{x: 10, y: " + y + ", width: 300, height: 40}"));
            }
            y += 50;
        }
        JsonObject config = app.getAsJsonObject("config");
        JsonArray tabs = new JsonArray();
        tabs.add(tab);
        tabs.addAll(config.getAsJsonArray("tabs"));
        config.add("tabs", tabs);
        server.addApp(app.toString(), EXAMPLE_APP.getAbsoluteFile().getParentFile());
        AppLoadTest.launch();
        return StartApp.startNextActivity().get();
    }

    /**
     * Publishes a module of the example app, with its config, on the application, as a load would.
     */
    public static LiveAppModule publishExampleModule() throws Exception {
        LiveAppModule module = new LiveAppModule(RuntimeEnvironment.getApplication(),
                NewSnappiiRequestor.getSharedInstance(), new AppLoadRequest(42));
        module.setConfig(Config.fromJson(exampleApp().get("config").toString()));
        SnappiiApplication.getInstance().setAppModule(module);
        return module;
    }
}
