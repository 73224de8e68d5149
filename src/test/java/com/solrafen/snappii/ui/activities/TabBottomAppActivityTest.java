/*
 * Robolectric tests of the tabbed app window. Each test edits the example app JSON, registers it
 * with the test server, launches the app and takes the next started activity as the window. It
 * then drives the bottom bar, side drawer, Back, menu items and the form manager, and checks
 * views, toolbar, preferences, started services and server data. The helpers read visible labels
 * recursively, find the fragment tagged "mainFragment", and wait on list rows or favourites button
 * states that change asynchronously.
 */
package com.solrafen.snappii.ui.activities;

import static com.solrafen.snappii.StartApp.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.snappii.project_database.R;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.service.UserActivitySenderService;
import com.solrafen.snappii.ui.drawable.AsyncDrawable;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.StatesSupporting;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.StartupManager;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class TabBottomAppActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * Holds the icon PNG written by the first test; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Used for shadow queries on started services and for granting the billing permission.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * The server holds the app; the launcher loads it and opens the window.
     */
    private TabBottomAppActivity openWindow(JsonObject app) throws Exception {
        // Files named in the app's "files" map are given relative to this directory, the same one
        // the first test relativizes its icon path against.
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getAbsoluteFile().getParentFile());
        // The app has to be on the server before the launch, and the launch has to come before
        // startNextActivity, which takes the activity it started.
        AppLoadTest.launch();
        return (TabBottomAppActivity) StartApp.startNextActivity().get();
    }

    private static JsonObject tab(JsonObject app, int index) {
        return app.getAsJsonObject("config").getAsJsonArray("tabs").get(index).getAsJsonObject();
    }

    /**
     * The list on the window's shown form, once it shows this many rows.
     */
    private static SAdvancedListView listShowing(TabBottomAppActivity window, int rows) throws Exception {
        SAdvancedListView list = find(StartApp.form(window), SAdvancedListView.class);
        // Returns only once the count equals rows exactly, so callers pass the count they expect
        // after the step before.
        StartApp.waitFor(() -> list.getCount() == rows);
        return list;
    }

    /**
     * Taps a favourites button and waits until it shows this state.
     */
    private static void tap(SAddToFavoritesButtonView button, StatesSupporting.ButtonState state) throws Exception {
        // The click goes to the SCustomButtonView inside the favourites button, and the wait ends
        // only when the button reports the given state.
        find(button, SCustomButtonView.class).performClick();
        StartApp.waitFor(() -> button.getButtonState() == state);
    }

    private static FormFragment form(TabBottomAppActivity window) {
        // Gives null when no fragment has this tag; the last test relies on that to check that a
        // form was shown.
        return (FormFragment) window.getFragmentManager().findFragmentByTag("mainFragment");
    }

    /**
     * Collects label texts depth-first in child order, so the list order matches the on-screen
     * order of tabs.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // EditText extends TextView, so it is excluded to keep typed text out of the list.
            if (child instanceof TextView && !(child instanceof EditText)) {
                texts.add(((TextView) child).getText().toString());
            } else if (child instanceof ViewGroup && !(child instanceof SEditTextView)) {
                texts.addAll(texts((ViewGroup) child));
            }
        }
        return texts;
    }

    @Test
    public void theLoadedAppOpensInTheWindowWithItsTabsAndTheFirstTabsForm() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        // This colour is checked below as the toolbar background.
        app.getAsJsonObject("config").getAsJsonObject("theme").add("navBarColor", JsonParser.parseString("{r: 0, g: 121, b: 107}"));
        File icon = folder.newFile("home.png");
        // A blank 16 x 12 image, so the loaded tab icon can be recognised by its intrinsic size.
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_ARGB), "png", icon);
        // Maps the name "home.png" to the icon's path relative to the example app's directory; the
        // tab refers to it as "/files/home.png".
        app.getAsJsonObject("files").addProperty("home.png",
                ServerRule.EXAMPLE_APP.getAbsoluteFile().getParentFile().toPath().relativize(icon.toPath()).toString());
        tab(app, 0).addProperty("imageUrl", "/files/home.png");
        app.getAsJsonObject("config").getAsJsonObject("theme").add("inputThemes", JsonParser.parseString("[{name: 'Soft',"
                + " outline: {style: 'underline', width: 1, color: {r: 0, g: 0, b: 200}, focusedColor: {r: 0, g: 0, b: 255},"
                + " requiredColor: {r: 200, g: 0, b: 0}}, backgroundColor: {r: 240, g: 240, b: 255},"
                + " cornerRadius: {}, padding: {}, font: {size: 20, color: {r: 0, g: 0, b: 200}}}]"));
        // Control 1 of the first tab uses the "Soft" theme, whose font colour rgb(0, 0, 200) is
        // asserted as the EditText's text colour.
        tab(app, 0).getAsJsonArray("controls").get(1).getAsJsonObject().addProperty("inputThemeName", "Soft");
        TabBottomAppActivity window = openWindow(app);

        // the tabs in the bottom bar, the first one's form on screen
        ViewGroup tabs = window.findViewById(R.id.bottom_navigation);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // One child per tab in the config.
        assertEquals(4, tabs.getChildCount());
        assertEquals("[Home, Products, Customers, Actions]", texts(tabs).toString());
        FormView formView = StartApp.form(window);
        assertEquals("tab_home", formView.getParentControlId());
        assertEquals("[Welcome to Field Notes]", texts(formView).toString());

        // the theme's colours, and the two that are kept for screens without the app
        Toolbar toolbar = window.findViewById(R.id.toolbar);
        assertEquals(Color.rgb(0, 121, 107), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals("Home", toolbar.getTitle());
        SharedPreferences colors = PreferenceManager.getSharedPreferences("colortheme");
        assertEquals(Color.WHITE, colors.getInt("background", 0));
        assertEquals(Color.rgb(33, 33, 33), colors.getInt("foreground", 0));

        // the input sits where its frame (10, 60, 300 x 40 of the 320 points wide page) says
        SEditTextView input = find(formView, SEditTextView.class);
        // Page points map to pixels by form width over 320; for example, a 640 px form gives scale
        // 2, so left 20, top 120 and width 600.
        float scale = formView.getWidth() / 320f;
        assertEquals(Math.round(10 * scale), input.getLeft());
        assertEquals(Math.round(60 * scale), input.getTop());
        assertEquals(Math.round(300 * scale), input.getWidth());

        // the input is drawn in the input theme that it names
        assertEquals(Color.rgb(0, 0, 200), find(formView, EditText.class).getCurrentTextColor());

        // what the user types is kept in the form's value
        find(formView, EditText.class).setText("Bring a map");
        // Read right after setText with no looper idle, so typing has to reach the form value
        // synchronously.
        assertEquals("Bring a map", SnappiiApplication.getFormManager().getCurrentValue().getValueByControlId("in_note").getTextValue());

        // the tab's icon comes from the server's file
        AsyncDrawable drawable = (AsyncDrawable) find((ViewGroup) tabs.getChildAt(0), ImageView.class).getDrawable();
        // Polls for up to 500 x 10 ms, idling the main looper each time so the loaded image can be
        // delivered; if the width never reaches 16, the height check fails.
        for (int i = 0; i < 500 && drawable.getIntrinsicWidth() != 16; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(12, drawable.getIntrinsicHeight());
    }

    @Test
    public void anyOtherNavigationTypeListsTheTabsInTheSideDrawer() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        // With navigationType 2 the window hides the bottom bar and lists the tabs in the side
        // drawer, as asserted below.
        app.getAsJsonObject("config").add("canvasSettings", JsonParser.parseString("{navigationSettings: {navigationType: 2}}"));
        TabBottomAppActivity window = openWindow(app);

        assertEquals(View.GONE, window.findViewById(R.id.bottom_navigation).getVisibility());
        ViewGroup side = window.findViewById(R.id.side_navigation);
        assertEquals("[Home, Products, Customers, Actions]", texts(side).toString());
        // on a tab's form the toolbar's home button is the drawer's; a tab tapped there opens
        assertTrue(window.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // Child 2 is the third tab, Customers, whose form id is tab_crm.
        side.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("tab_crm", form(window).getControlId());
    }

    @Test
    public void aTappedTabShowsItsFormAndIsRecorded_aTabForOtherUserTypesIsNotShown() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        // The launched user is not of this type, so Customers is dropped and Products stays at
        // child 1.
        tab(app, 2).add("allowedUserTypes", JsonParser.parseString("{userTypes: ['manager']}"));
        TabBottomAppActivity window = openWindow(app);
        ViewGroup tabs = window.findViewById(R.id.bottom_navigation);
        assertEquals("[Home, Products, Actions]", texts(tabs).toString());

        // Cleared so that the next started service is the one caused by the tab tap.
        shadowOf(application).clearStartedServices();
        tabs.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("tab_products", form(window).getControlId());
        assertEquals("Products", ((Toolbar) window.findViewById(R.id.toolbar)).getTitle());

        Intent record = shadowOf(application).getNextStartedService();
        // Runs the recording service synchronously so that its report reaches the server before
        // the check.
        Robolectric.buildIntentService(UserActivitySenderService.class, record).create().handleIntent();
        List<String> actions = server.server().userActions(42);
        assertEquals(1, actions.size());
        // Only the action name and tab id prefix are checked; the rest of the entry may vary.
        assertTrue(actions.get(0), actions.get(0).startsWith("ClickedTabNative|tab_products|"));
    }

    @Test
    public void aFormOpenedOverTheTabGoesBackToIt_theCurrentTabTappedAgainStartsAnew() throws Exception {
        TabBottomAppActivity window = openWindow(ServerRule.exampleApp());
        // Typed on the Home form so the test can check that Back keeps it and that tapping the tab
        // again clears it.
        find(StartApp.form(window), EditText.class).setText("Bring a map");

        // the navigation receiver shows the form that FormManager opens; back returns to the tab's
        SnappiiApplication.getFormManager().pushForm(new SFormValue("tab_crm"));
        ShadowLooper.idleMainLooper();
        assertEquals("tab_crm", form(window).getControlId());
        // While a form is open over the tab, the action bar shows the up arrow.
        assertTrue((window.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        window.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("tab_home", form(window).getControlId());
        assertEquals("Bring a map", find(StartApp.form(window), EditText.class).getText().toString());

        ((ViewGroup) window.findViewById(R.id.bottom_navigation)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", find(StartApp.form(window), EditText.class).getText().toString());
        SValue note = SnappiiApplication.getFormManager().getCurrentValue().getValueByControlId("in_note");
        // A restarted form may drop the value or keep it empty; both are accepted.
        assertTrue(note == null || note.toString().isEmpty());
    }

    @Test
    public void aFavouritesListShowsTheRowsThatItsFavouritesReferTo_aTapOpensTheRowsDetailView_aRemovedOneGoes() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        JsonArray products = tab(app, 1).getAsJsonArray("controls");
        // Rows of the Products list open form_product, which is added next as a control of the
        // Products tab.
        products.get(0).getAsJsonObject().addProperty("detailViewControlId", "form_product");
        // The button stores favourites in data source 5 by reference, copying the parent's name
        // into the favourite's title.
        products.add(JsonParser.parseString("{id: 'form_product', type: 'UniversalForm', title: 'Product', controls: [{id: 'in_product',"
                + " type: 'TextInput', fieldId: {id: 'name'}, frame: {x: 10, y: 10, width: 300, height: 40}}, {id: 'btn_favorite',"
                + " type: 'AddToFavoritesButton', title: 'Keep', dataSourceId: 5, favoritesMode: 'Reference', detailViewType: 'Parent',"
                + " favoritesMapping: [{favoritesFieldId: 'title', parentFieldId: 'name'}], frame: {x: 10, y: 60, width: 300, height: 40}}]}"));
        // The Home tab's list shows data source 5, which holds the favourites.
        tab(app, 0).getAsJsonArray("controls").add(JsonParser.parseString(
                "{id: 'list_favorites', type: 'AdvancedControl', dataSourceId: 5, frame: {x: 0, y: 110, width: 320, height: 300}}"));
        TabBottomAppActivity window = openWindow(app);

        // the favourites that refer to products show the products' names, the copy its own
        SAdvancedListView favorites = find(StartApp.form(window), SAdvancedListView.class);
        // Polls for up to 500 x 20 ms, idling the main looper each time, until the favourites load
        // at least 3 rows.
        for (int i = 0; i < 500 && favorites.getCount() < 3; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Reference rows end with the referred product's name; the copy row's text is checked
        // whole.
        assertTrue(((String) favorites.getItemAtPosition(0)).endsWith("| Green tea"));
        assertTrue(((String) favorites.getItemAtPosition(1)).endsWith("| Cocoa"));
        assertEquals("Copy | Field map", favorites.getItemAtPosition(2));

        // Position 1 is the Cocoa favourite; it opens the Product form with Cocoa in its input.
        favorites.performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Product", ((Toolbar) window.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Cocoa", find(StartApp.form(window), SEditTextView.class).getText());

        // a row added from the detail form of its list opens from the favourites in that list's detail view
        window.onBackPressed();
        ViewGroup tabs = window.findViewById(R.id.bottom_navigation);
        tabs.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // Position 1 of the Products list is Coffee, as the later check shows; the button on its
        // form adds a fourth favourite row on the server.
        listShowing(window, 3).performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        find(StartApp.form(window), SCustomButtonView.class).performClick();
        StartApp.waitFor(() -> server.server().rows(42, 5).size() == 4);
        tabs.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // The new favourite is the fourth row, at position 3.
        listShowing(window, 4).performItemClick(null, 3, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Coffee", find(StartApp.form(window), SEditTextView.class).getText());

        // removed there and added again, it opens in the list's detail view once more
        SAddToFavoritesButtonView button = find(StartApp.form(window), SAddToFavoritesButtonView.class);
        // NEGATIVE is the state on a form whose row is already a favourite; the first tap removes
        // it (POSITIVE) and the second adds it back.
        StartApp.waitFor(() -> button.getButtonState() == StatesSupporting.ButtonState.NEGATIVE);
        tap(button, StatesSupporting.ButtonState.POSITIVE);
        Thread.sleep(1000);
        tap(button, StatesSupporting.ButtonState.NEGATIVE);
        window.onBackPressed();
        ShadowLooper.idleMainLooper();
        listShowing(window, 4).performItemClick(null, 3, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Coffee", find(StartApp.form(window), SEditTextView.class).getText());

        // removed there, it leaves the favourites
        SAddToFavoritesButtonView kept = find(StartApp.form(window), SAddToFavoritesButtonView.class);
        StartApp.waitFor(() -> kept.getButtonState() == StatesSupporting.ButtonState.NEGATIVE);
        tap(kept, StatesSupporting.ButtonState.POSITIVE);
        window.onBackPressed();
        ShadowLooper.idleMainLooper();
        // After the removal the list is back to 3 rows, and the copy row is still last.
        SAdvancedListView rest = listShowing(window, 3);
        assertEquals("Copy | Field map", rest.getItemAtPosition(2));
    }

    @Test
    public void aCopyOfATabsIconThatChangesKeepsTheChangeToItself() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        tab(app, 0).addProperty("imageUrl", "/files/home.png");
        ViewGroup tabs = openWindow(app).findViewById(R.id.bottom_navigation);
        Drawable icon = find((ViewGroup) tabs.getChildAt(0), ImageView.class).getDrawable();

        // mutate() gives the copy its own state, so changing its alpha must leave the shown icon
        // and any fresh copy at 255.
        icon.getConstantState().newDrawable().mutate().setAlpha(80);
        assertEquals(255, icon.getAlpha());
        assertEquals(255, icon.getConstantState().newDrawable().getAlpha());
    }

    @Test
    public void aWindowThatWaitsForTheStoreTakesTheMenuKeyAndATabsShortcutBeforeItShowsItsTabs() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        // The Customers tab is shown only when the formula over the purchased "pro" subscription
        // allows it.
        tab(app, 2).add("viewingFormula", JsonParser.parseString("{formula: '<purchased.pro>'}"));
        app.getAsJsonObject("config").add("purchaseConfig", JsonParser.parseString("{subscriptions: {pro: {id: 'pro', type: 'monthly'}}}"));
        // The billing permission is granted so that the app queries the store.
        shadowOf(application).grantPermissions("com.android.vending.BILLING");
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getAbsoluteFile().getParentFile());
        AppLoadTest.launch();
        // the store has not yet said what the user owns, so the window waits to show its tabs
        TestScheduler store = new TestScheduler();
        // While the hook is set, IO work is queued on the test scheduler and does not run, so the
        // store's answer stays pending.
        RxJavaHooks.setOnIOScheduler(io -> store);
        TabBottomAppActivity window;
        try {
            ActivityController<? extends Activity> controller = StartApp.startNextActivity();
            window = (TabBottomAppActivity) controller.get();
            // the menu key, Back, and a shortcut to the Products tab
            window.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            window.onBackPressed();
            // Delivers a shortcut intent that asks for the Products tab while the tabs are still
            // hidden.
            controller.newIntent(new Intent(window.getIntent()).putExtra(StartupManager.EXTRA_TAB_ID, "tab_products"));
            ShadowLooper.idleMainLooper();
        } finally {
            // Restores the default schedulers even if a step throws, so later tests get real IO
            // scheduling; work already queued on the test scheduler stays queued.
            RxJavaHooks.reset();
        }
        // Runs the queued store work now, which lets the window build its tabs.
        store.triggerActions();
        ShadowLooper.idleMainLooper();
        // "pro" is not owned, so Customers is left out.
        assertEquals("[Home, Products, Actions]", texts(window.findViewById(R.id.bottom_navigation)).toString());
        assertTrue(form(window) != null);
    }
}
