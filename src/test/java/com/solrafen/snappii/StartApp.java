package com.solrafen.snappii;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.snappii.project_database.R;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.ui.activities.BaseSplashScreen;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.form.FormView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * The start command's host, no test: the server replacement with an app file (-Dapp, else the
 * README's example), then the app as Android starts it: the manifest's launcher activity and the
 * service it starts. Prints what the screen shows and what was loaded, and draws the screen into
 * target/screenshot.png (with Robolectric's native graphics, for this class only); then taps each
 * other tab and does the same (target/screenshot-tab2.png, ...).
 * Run: mvn -q test -Dtest=StartApp [-Dapp=path/to/app.json]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /**
     * Starts the launcher activity that the manifest names, runs the load service it starts, and
     * waits for the load to end.
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
        ResolveInfo launcher = application.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        main.setComponent(new ComponentName(application, activityClass));
        return launch(main);
    }

    /**
     * Starts the activity that the intent names, as Android would, and runs the load that it starts.
     */
    public static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        shadowOf(application).clearStartedServices();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();

        Intent load = shadowOf(application).getNextStartedService();
        Class<? extends Service> serviceClass = Class.forName(load.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(serviceClass, load).create().startCommand(0, 1);
        for (int i = 0; i < 1500 && EventBus.getDefault().getStickyEvent(BusMessages.AppLoadedMessage.class) == null
                && EventBus.getDefault().getStickyEvent(BusMessages.AppLoadError.class) == null; i++) {
            Thread.sleep(20);
        }
        // the event reaches the main thread's queue just after it is kept
        for (int i = 0; i < 10; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return controller;
    }

    /**
     * Creates the activity that was last asked to start, as Android would, and lets it show; it
     * closes with closeStartedActivities.
     */
    public static ActivityController<? extends Activity> startNextActivity() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> activityClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, next);
        started.add(controller);
        controller.setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Closes the activities that startNextActivity started, so that they stop listening to the
     * app's events (which outlive a test).
     */
    public static void closeStartedActivities() {
        for (ActivityController<? extends Activity> controller : started) {
            if (!controller.get().isDestroyed()) {
                try {
                    controller.pause().stop().destroy();
                } catch (RuntimeException e) {
                    // one whose start failed: the failure is its test's
                }
            }
        }
        started.clear();
    }

    /**
     * The form on the window: the first FormView in the window's form container.
     */
    public static FormView form(Activity window) {
        return find(window.findViewById(R.id.form_container), FormView.class);
    }

    /**
     * The first view of the class in the view's tree, the view itself first.
     */
    public static <T extends View> T find(View view, Class<T> viewClass) {
        if (viewClass.isInstance(view)) {
            return viewClass.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), viewClass);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The view of the control in the view's tree, the view itself first.
     */
    public static View control(View view, String controlId) {
        if (view instanceof SView && controlId.equals(((SView) view).getControlId())
                || view instanceof SEditTextView && controlId.equals(((SEditTextView) view).getControlId())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = control(((ViewGroup) view).getChildAt(i), controlId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs the main looper until done holds, for ten seconds at the most; done must hold then.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    /**
     * The text fields in the view's tree, in order.
     */
    public static List<EditText> fields(View view) {
        List<EditText> fields = new ArrayList<>();
        if (view instanceof EditText) {
            fields.add((EditText) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            fields.addAll(fields(((ViewGroup) view).getChildAt(i)));
        }
        return fields;
    }

    @Test
    public void start() throws Exception {
        File appFile = new File(System.getProperty("app", "examples/demo-app.json"));
        String appId = JsonParser.parseString(new String(Files.readAllBytes(appFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().get("appId").getAsString();
        StubServer server = StubServer.start(0);
        server.addApp(appFile);
        RuntimeEnvironment.getApplication().getSharedPreferences(DefaultProcessorUrlProvider.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(DefaultProcessorUrlProvider.PROCESSOR_URL, server.getProcessorUrl())
                .putString(BaseSplashScreen.APP_ID, appId)
                .commit();
        try {
            Activity activity = launch().get();
            if (activity.isFinishing()) {
                // the launcher opened the main window
                activity = startNextActivity().get();
            }
            System.out.println("On screen:");
            print(activity.getWindow().getDecorView(), "  ");
            Config config = SnappiiApplication.getConfig();
            if (config != null) {
                System.out.println("Loaded app " + config.getAppId() + ": " + config.getName());
                for (Control tab : config.getTabs()) {
                    System.out.println("  tab " + tab.getControlId() + " (" + tab.getControls().size() + " controls)");
                }
                for (DataSource dataSource : config.getDataSources()) {
                    System.out.println("  data source " + dataSource.getId() + " " + dataSource.getName()
                            + (dataSource.isRemote() ? " (server)" : " (device)"));
                }
            }
            screenshot(activity, new File("target/screenshot.png"));
            // the other tabs, each tapped in the tab bar (or the side drawer) as the user would
            ViewGroup tabs = activity.findViewById(R.id.bottom_navigation);
            if (tabs != null && tabs.getVisibility() != View.VISIBLE) {
                tabs = activity.findViewById(R.id.side_navigation);
            }
            for (int i = 1; tabs != null && i < tabs.getChildCount(); i++) {
                tabs.getChildAt(i).performClick();
                // the form's lists load their rows in the background
                for (int wait = 0; wait < 50; wait++) {
                    Thread.sleep(20);
                    ShadowLooper.idleMainLooper();
                }
                System.out.println("On screen after tapping tab " + (i + 1) + ":");
                print(activity.findViewById(android.R.id.content), "  ");
                screenshot(activity, new File("target/screenshot-tab" + (i + 1) + ".png"));
            }
        } finally {
            server.stop();
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        try (OutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println(indent + "[" + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", "\n" + indent));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
