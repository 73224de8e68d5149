/*
 * Robolectric tests for the window of a bottom-tab app. Each test edits a copy of the example
 * app's JSON, for example by adding tabs, controls, purchase settings or visibility formulas.
 * open() then publishes that copy on the rule's server, launches the app and returns the first
 * window it starts. Tests click bottom-bar items and idle the main looper so that posted work
 * finishes before each assertion. Work that finishes outside the main looper, such as server
 * requests or the store's answer, is awaited with bounded polling loops of 250 rounds of 20 ms,
 * about five seconds.
 */
package com.solrafen.snappii.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.snappii.project_database.R;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.ui.fragments.CustomLoginSignupFormFragment;
import com.solrafen.snappii.ui.fragments.IapSubscriptionsDialogFragment;
import com.solrafen.snappii.ui.fragments.SnappiiSubscriptionsDialogFragment;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.values.SFormValue;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WindowSessionTest {
    /**
     * JUnit creates a new instance of the class for each test, so each test also gets its own
     * ServerRule.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Serves the example app with the config's changes, launches it and opens its window.
     */
    private TabBottomAppActivity open(JsonObject app) throws Exception {
        // The app JSON is published together with the examples folder, resolved against the
        // working directory.
        server.server().addApp(app.toString(), new File("examples"));
        StartApp.launch();
        // The cast assumes the served config lays its tabs out along the bottom. Each test here
        // uses the example app's layout, so it holds.
        return (TabBottomAppActivity) StartApp.startNextActivity().get();
    }

    /**
     * The index is a position in the bottom bar, not in the config's tab list. A tab hidden by a
     * formula shifts the positions of every tab after it.
     */
    private static void tapTab(TabBottomAppActivity window, int index) {
        ((ViewGroup) window.findViewById(R.id.bottom_navigation)).getChildAt(index).performClick();
        // Runs the work the click posted, so the tab switch or dialog exists before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private static JsonArray tabs(JsonObject app) {
        // Gson returns the live array, so adding to or editing it changes the app object that is
        // later passed to open().
        return app.getAsJsonObject("config").getAsJsonArray("tabs");
    }

    @Test
    public void theBackKeyOnATabsFormAsksTwiceBeforeTheWindowCloses() throws Exception {
        TabBottomAppActivity window = open(ServerRule.exampleApp());

        // The first press only shows the toast and starts the confirmation window.
        window.onBackPressed();
        assertFalse(window.isFinishing());
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
        // a second press after the two seconds asks again
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        window.onBackPressed();
        assertFalse(window.isFinishing());
        // This time only 500 ms pass after the previous press, so it falls inside the window and
        // the window finishes.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        window.onBackPressed();
        assertTrue(window.isFinishing());
    }

    @Test
    public void aLogoutTabLogsTheUserOutAndTheAppLoadsAgain() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        // The new tab goes after the example's tabs, which is why it is tapped at bar position 4
        // below.
        tabs(app).add(JsonParser.parseString("{id: 'tab_logout', type: 'LogoutButton', title: 'Log out'}"));
        ServerRule.publishExampleModule();
        UserLoginInfo ann = new UserLoginInfo();
        ann.setId(7);
        ann.setUserGuid("6f1c2a34-7d1e-4c1b-9a53-2f7c1b0e9d11");
        LoginUtils.loginUser(ann, "secret123");
        // Drops sticky events left over from the login, so the window does not receive them when
        // it registers as it opens.
        EventBus.getDefault().removeAllStickyEvents();
        TabBottomAppActivity window = open(app);

        tapTab(window, 4);
        // Logging out waits for a confirmation; its positive button is what actually logs the user
        // out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // assertSame checks that the app's user is the shared EMPTY_USER instance itself, not
        // merely an equal object.
        assertSame(UserLoginInfo.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());
        // the config was Ann's: the launcher loads the app again, for nobody
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BaseSplashScreen.class.getName(), restart.getComponent().getClassName());
        assertTrue(window.isFinishing());
        // The logout request is recorded by the server outside the main looper, so the test sleeps
        // and re-checks for up to about five seconds.
        for (int i = 0; i < 250 && server.server().received("logout").isEmpty(); i++) {
            Thread.sleep(20);
        }
        // The server receives the user's GUID as userId, not the numeric id 7.
        assertEquals("6f1c2a34-7d1e-4c1b-9a53-2f7c1b0e9d11", server.server().received("logout").get(0).get("userId"));
    }

    @Test
    public void aLoginControlsTapOpensItsLoginFormOverTheTabsForm_backAfterTheSameUsersLoginShowsTheTabsFormOnce() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        // Adds a login button to the home tab's controls, with an explicit frame so that it is
        // laid out on the form.
        tabs(app).get(0).getAsJsonObject().getAsJsonArray("controls").add(JsonParser.parseString("{id: 'account', type: 'LoginControl',"
                + " title: 'Your account', controlType: 'BUTTON_TEXT', frame: {x: 10, y: 110, width: 300, height: 40}}"));
        ServerRule.publishExampleModule();
        UserLoginInfo ann = new UserLoginInfo();
        ann.setId(7);
        LoginUtils.loginUser(ann, "secret123");
        EventBus.getDefault().removeAllStickyEvents();
        TabBottomAppActivity window = open(app);

        StartApp.find(StartApp.form(window), SCustomButtonView.class).performClick();
        ShadowLooper.idleMainLooper();
        // The login form is added as a fragment under the tag settingsFragment. The next assertion
        // places it in the same container as the tab's form.
        Fragment form = window.getFragmentManager().findFragmentByTag("settingsFragment");
        assertTrue(form instanceof CustomLoginSignupFormFragment);
        assertEquals("Your account", ((TextView) ((ViewGroup) form.getView()).getChildAt(0)).getText().toString());
        assertSame(form.getView().getParent(), window.findViewById(R.id.form_container));

        // back leaves the login form for the tab's form
        window.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(window.getFragmentManager().findFragmentByTag("settingsFragment"));
        // Back removes only the login fragment, and the home tab's form is the one on screen
        // again.
        assertEquals("tab_home", StartApp.form(window).getParentControlId());

        // Ann logs in there again: the app stays, and back after the form closes shows the tab's form once
        StartApp.find(StartApp.form(window), SCustomButtonView.class).performClick();
        ShadowLooper.idleMainLooper();
        Fragment again = window.getFragmentManager().findFragmentByTag("settingsFragment");
        // Field 0 of the login form takes the e-mail address and field 1 the password.
        StartApp.fields(again.getView()).get(0).setText("ann@example.com");
        StartApp.fields(again.getView()).get(1).setText("secret123");
        StartApp.find(again.getView(), Button.class).performClick();
        // A successful login removes the fragment. Waiting for that ensures the back press below
        // acts on the tab's form.
        StartApp.waitFor(() -> !again.isAdded());
        window.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(window.isFinishing());
        // A single child in the container means the tab's form was not added a second time after
        // the login.
        assertEquals(1, ((ViewGroup) window.findViewById(R.id.form_container)).getChildCount());
    }

    @Test
    public void aTabThatNeedsASubscriptionOffersThePlanAndStaysClosedWhenItsPurchaseEndsUnpaid() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        JsonObject config = app.getAsJsonObject("config");
        // Configures one available monthly subscription, puts the CRM tab behind it and gives an
        // owner phone and e-mail address, which the dialog turns into its two contact buttons.
        config.add("purchaseConfig", JsonParser.parseString(
                "{subscriptions: {sub_month: {id: 'sub_month', type: 'monthly', isAvailable: true}}}"));
        config.add("subscriptionControlIds", JsonParser.parseString("['tab_crm']"));
        config.add("ownerInfo", JsonParser.parseString("{phone: '+1 555 010 0199', email: 'owner@example.com'}"));
        // Android grants the store's billing permission when the app is installed
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.vending.BILLING");
        TabBottomAppActivity window = open(app);
        // The store's answer arrives asynchronously. Each round sleeps, then idles the looper so
        // the answer's main-thread callback can store the purchases info.
        for (int i = 0; i < 250 && SnappiiApplication.getInstance().getPurchasesInfo() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(SnappiiApplication.getInstance().getPurchasesInfo().getOwnedIds().isEmpty());

        // Bar position 2 is tab_crm, the tab listed in subscriptionControlIds.
        tapTab(window, 2);
        IapSubscriptionsDialogFragment dialog = (IapSubscriptionsDialogFragment)
                window.getFragmentManager().findFragmentByTag(IapSubscriptionsDialogFragment.TAG);
        View view = dialog.getView();
        assertEquals("This functionality is available for subscribers only",
                ((TextView) view.findViewById(R.id.sub_title)).getText().toString());
        assertTrue(((TextView) view.findViewById(R.id.sub_description)).getText().length() > 0);
        assertEquals(View.VISIBLE, view.findViewById(R.id.sub_btn_phone).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.sub_btn_email).getVisibility());
        assertEquals("No thanks", ((TextView) view.findViewById(R.id.sub_btn_cancel)).getText().toString());
        // the store offers the app's plan; a pick ends unpaid and the tab stays closed
        view.findViewById(R.id.sub_btn_ok).performClick();
        AlertDialog plans = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("sub_month", shadowOf(plans).getItems()[0].toString().trim());
        shadowOf(plans).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertNull(window.getFragmentManager().findFragmentByTag(IapSubscriptionsDialogFragment.TAG));
        assertNull(shadowOf(window).getNextStartedActivity());
        assertTrue(SnappiiApplication.getInstance().getPurchasesInfo().getOwnedIds().isEmpty());
        // The current tab is still home, so the gated tab never opened.
        assertEquals("tab_home", SnappiiApplication.getFormManager().getCurrentTab());

        // with the subscription owned, the tab opens
        SnappiiApplication.getInstance().setPurchasesInfo(new PurchasesInfo(Collections.singletonList("sub_month")));
        tapTab(window, 2);
        assertEquals("tab_crm", SnappiiApplication.getFormManager().getCurrentTab());
    }

    @Test
    public void tabsAndControlsShowAsTheirFormulasAndTheUsersPurchasesSay() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        // 1 > 2 is always false, so the Products tab never shows. Tab 2 and the note control are
        // shown only once the user owns pro.
        tabs(app).get(1).getAsJsonObject().add("viewingFormula", JsonParser.parseString("{formula: '1 > 2'}"));
        tabs(app).get(2).getAsJsonObject().add("viewingFormula", JsonParser.parseString("{formula: '<purchased.pro>'}"));
        tabs(app).get(0).getAsJsonObject().getAsJsonArray("controls").get(1).getAsJsonObject()
                .add("viewingFormula", JsonParser.parseString("{formula: '<purchased.pro>'}"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.vending.BILLING");
        TabBottomAppActivity window = open(app);

        // the store answers unpaid: Customers and the note wait for the purchase, Products never shows
        assertEquals("[Home, Actions]", tabTitles(window));
        assertEquals(View.GONE, note(window.findViewById(R.id.form_container)).getVisibility());

        SnappiiApplication.getInstance().setPurchasesInfo(new PurchasesInfo(Collections.singletonList("pro")));
        // renderApp evaluates the formulas again with the new purchases, which brings back
        // Customers and the note.
        window.renderApp();
        ShadowLooper.idleMainLooper();
        assertEquals("[Home, Customers, Actions]", tabTitles(window));
        assertEquals(View.VISIBLE, note(window.findViewById(R.id.form_container)).getVisibility());
    }

    private static String tabTitles(TabBottomAppActivity window) {
        ViewGroup bar = window.findViewById(R.id.bottom_navigation);
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Child 1 of each bar item is read as its title text.
            titles.add(((TextView) ((ViewGroup) bar.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return titles.toString();
    }

    /**
     * The Home tab's note input.
     */
    private static View note(ViewGroup group) {
        // Searches depth-first and returns the first SEditTextView found, or null if the subtree
        // has none.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            View found = child instanceof SEditTextView ? child : child instanceof ViewGroup ? note((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aTabThatNeedsASubscriptionAsksForTheOwnersOnceTheAppsTrialHasEnded() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        // The trial is marked active, but its expiration has already passed, so the app treats the
        // trial as over.
        app.getAsJsonObject("info").add("iap", JsonParser.parseString("{isTrialActive: true, trialExpirationDate: '2020-01-01T00:00:00Z'}"));
        JsonObject config = app.getAsJsonObject("config");
        config.add("purchaseConfig", JsonParser.parseString(
                "{subscriptions: {sub_month: {id: 'sub_month', type: 'monthly', isAvailable: true}}}"));
        config.add("subscriptionControlIds", JsonParser.parseString("['tab_crm']"));
        config.add("ownerInfo", JsonParser.parseString("{phone: '+1 555 010 0199', email: 'owner@example.com'}"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.vending.BILLING");
        TabBottomAppActivity window = open(app);

        tapTab(window, 2);
        // With the trial over, the store's dialog is not shown. The owner-contact dialog appears
        // instead, with its phone button visible and no store OK button, and the tab stays closed.
        assertNull(window.getFragmentManager().findFragmentByTag(IapSubscriptionsDialogFragment.TAG));
        View dialog = window.getFragmentManager().findFragmentByTag(SnappiiSubscriptionsDialogFragment.TAG).getView();
        assertEquals("This functionality is available for subscribers only",
                ((TextView) dialog.findViewById(R.id.sub_title)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.sub_btn_phone).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.sub_btn_ok).getVisibility());
        assertEquals("tab_home", SnappiiApplication.getFormManager().getCurrentTab());
    }

    @Test
    public void aWindowThatIsDestroyedNoLongerTakesTheFormsThatTheAppOpens() throws Exception {
        server.server().addApp(ServerRule.exampleApp().toString(), new File("examples"));
        StartApp.launch();
        ActivityController<? extends Activity> window = StartApp.startNextActivity();
        // the system destroys the window, as it does when the screen turns
        window.pause().stop().destroy();
        // Clears sticky events left from launch, so the null check below sees only what pushForm
        // produces.
        EventBus.getDefault().removeAllStickyEvents();

        SnappiiApplication.getFormManager().pushForm(new SFormValue("tab_crm"));
        ShadowLooper.idleMainLooper();
        // No sticky FormStackChanged event is left, so pushing a form after the window is
        // destroyed does not queue a form change for a window.
        assertNull(EventBus.getDefault().getStickyEvent(BusMessages.FormStackChanged.class));
    }
}
