/*
 * Checks LoginUtils against the server that ServerRule runs, which records each command it
 * receives. Login must put the user into the application, into the sticky UserInfoChanged event
 * and into modules published later. A confirmed logout must clear all three and send a logout
 * command. An OAuth logout must end a data source's registration. The credential validators must
 * return the name of the message for the first problem found. Each test publishes the example
 * module before acting, and the await helpers poll for effects that arrive asynchronously.
 */
package com.solrafen.snappii.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.live.LiveAppModule;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.interfaces.LogoutListener;
import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.OAuthHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import okhttp3.Request;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginUtilsTest {
    /**
     * Runs the recording server for each test; server.server() gives access to the commands it
     * received.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * A new object on each call, so a test can change it (as setExternalSystemUser does) without
     * affecting another test. Its id 7 and GUID are what the assertions look for.
     */
    private static UserLoginInfo ann() {
        UserLoginInfo user = new UserLoginInfo();
        user.setId(7);
        user.setName("Ann Lee");
        user.setEmail("ann@example.com");
        user.setUserGuid("6f1c2a34-7d1e-4c1b-9a53-2f7c1b0e9d11");
        return user;
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 seconds, until the command arrives. It returns the
     * list even if it is still empty, so a missing command fails at .get(0) instead of hanging.
     */
    private static List<Map<String, String>> awaitReceived(StubServer server, String command) throws InterruptedException {
        for (int i = 0; i < 250 && server.received(command).isEmpty(); i++) {
            Thread.sleep(20);
        }
        return server.received(command);
    }

    @Test
    public void loginKeepsTheUserAndLogoutTellsTheServerAndForgetsIt() throws Exception {
        ServerRule.publishExampleModule();
        LoginUtils.loginUser(ann(), "secret123");
        assertEquals(7, SnappiiApplication.getInstance().getUserInfo().getID());
        assertEquals(7, EventBus.getDefault().getStickyEvent(BusMessages.UserInfoChanged.class).loginInfo.getID());
        // a new module of the app reads the user back
        LiveAppModule again = ServerRule.publishExampleModule();
        assertEquals("ann@example.com", again.getUserCredentialsProvider().getUserInfo().getEmail());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener set a flag that the test reads
        // afterwards, since captured locals must be effectively final.
        final boolean[] toldListener = new boolean[1];
        LoginUtils.logoutConfirmation(activity, new LogoutListener() {
            @Override
            public void onLogout() {
                toldListener[0] = true;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking the positive button confirms the logout. idleMainLooper then runs whatever the
        // click queued on the main thread, so its effects are in place before the assertions.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(toldListener[0]);
        assertFalse(dialog.isShowing());
        // assertSame requires the shared EMPTY_USER instance itself, not merely an equal user.
        assertSame(UserLoginInfo.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());
        assertSame(UserLoginInfo.EMPTY_USER, EventBus.getDefault().getStickyEvent(BusMessages.UserInfoChanged.class).loginInfo);
        Map<String, String> logout = awaitReceived(server.server(), "logout").get(0);
        // The logout command identifies the user by GUID, not by the numeric id 7, alongside the
        // example app's id 42 and platform "2".
        assertEquals("42", logout.get("appId"));
        assertEquals("2", logout.get("platform"));
        assertEquals("6f1c2a34-7d1e-4c1b-9a53-2f7c1b0e9d11", logout.get("userId"));
    }

    @Test
    public void aUserOfAnOutsideSystemIsKeptAsOneAndNoPasswordIsKept() throws Exception {
        ServerRule.publishExampleModule();
        UserLoginInfo outside = ann();
        outside.setExternalSystemUser(true);
        LoginUtils.loginUser(outside, "secret123");
        assertTrue(ServerRule.publishExampleModule().getUserCredentialsProvider().getUserInfo().isExternalSystemUser());

        // The preferences file "user42" is opened directly so its keys can be inspected. For a
        // user of an outside system, no "userpass" key may be written, even though a password is
        // passed.
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("user42", Context.MODE_PRIVATE);
        LoginUtils.storeUserInfoToPreferences(preferences, outside, "secret123");
        assertFalse(preferences.contains("userpass"));
    }

    /**
     * Ann signs in with the OAuth provider of the web service data source.
     */
    private static void registerWithOAuth(Integer consumerId) throws Exception {
        // Starts OAuth for data source 3 and fetches the returned authentication URL, which
        // completes the registration on the server. After that the status check must be false, the
        // state that awaitOAuthNeeded waits to leave.
        String url = NewSnappiiRequestor.getSharedInstance().startOAuth(3, consumerId).getAuthenticationUrl();
        HttpClientFactory.createHttpClient().newCall(new Request.Builder().url(url).build()).execute().close();
        assertFalse(OAuthHelper.checkOAuthStatus(3));
    }

    /**
     * Uses the same 250 × 20 ms polling as awaitReceived, because ending a registration takes a
     * server round trip. It returns the final status so the caller can assert on it.
     */
    private static boolean awaitOAuthNeeded() throws Exception {
        for (int i = 0; i < 250 && !OAuthHelper.checkOAuthStatus(3); i++) {
            Thread.sleep(20);
        }
        return OAuthHelper.checkOAuthStatus(3);
    }

    @Test
    public void oauthLogoutEndsTheRegistration() throws Exception {
        ServerRule.publishExampleModule();
        // A null password is enough here; these steps only need someone logged in.
        LoginUtils.loginUser(ann(), null);
        registerWithOAuth(3);
        LoginUtils.LogoutParams params = new LoginUtils.LogoutParams();
        params.mode = "OAuth";
        params.consumerId = 3;
        // In OAuth mode the logout must both send "logoutOAuth" with the consumer id and clear the
        // user. A fresh login afterwards must then find that authorization is needed again.
        LoginUtils.logout(params);
        assertEquals("3", awaitReceived(server.server(), "logoutOAuth").get(0).get("consumerId"));
        assertSame(UserLoginInfo.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());
        LoginUtils.loginUser(ann(), null);
        assertTrue(awaitOAuthNeeded());

        // the logout from every OAuth data source ends it too
        registerWithOAuth(null);
        // The registration just made has a null consumer id, and it is ended by the logout over
        // all OAuth data sources rather than by LoginUtils.logout.
        DataSourceUtils.logoutFromOAuthDataSources();
        assertTrue(awaitOAuthNeeded());
    }

    @Test
    public void credentialsAreValidated() throws Exception {
        ServerRule.publishExampleModule();
        assertTrue(LoginUtils.isSignUpEnabled());
        // An empty string means valid. The two-argument form checks email and password, the
        // three-argument form adds a user name, and the four-argument form adds a confirmation
        // password.
        assertEquals("", LoginUtils.validateUserCredentials("ann@example.com", "Ann", "longenough"));
        assertEquals("emailAddressNeededMessage", LoginUtils.validateUserEmail("ann@"));
        // When both the email and the password have problems, the email is reported first; a
        // password of only spaces counts as missing.
        assertEquals("emailAddressNeededMessage", LoginUtils.validateUserCredentials("", "secret"));
        assertEquals("passwordNeededMessage", LoginUtils.validateUserCredentials("ann@example.com", "  "));
        assertEquals("userNeededMessage", LoginUtils.validateUserCredentials("ann@example.com", " ", "longenough"));
        assertEquals("passwordLengthMessage", LoginUtils.validateUserCredentials("ann@example.com", "Ann", "short"));
        // A confirmation that differs only in letter case still fails, and this case returns a
        // full sentence rather than a message name.
        assertEquals("Your new password is not equal verification password.",
                LoginUtils.validateUserCredentials("ann@example.com", "Ann", "longenough", "longenougH"));
        assertTrue(LoginUtils.hasSpaces("pass word"));
        assertFalse(LoginUtils.hasSpaces("password"));
    }
}
