/*
 * Exercises OAuth sign-in for web service data source 3 against the test server. startOAuth opens
 * a dialog holding a web view. signIn plays the user's part: it fetches the web view's page over
 * HTTP and tells the web view's client where the page ended, which completes or fails the flow.
 * Results come back through an Answer.
 */
package com.solrafen.snappii.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.snappii.project_database.R;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class OAuthTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Reuses the handler from PlainRequestsTest, which records the result or error it receives.
     */
    static class Answer extends PlainRequestsTest.Answer {
    }

    /**
     * Starts OAuth for the web service data source from an activity, and waits for its dialog.
     */
    private static Dialog startOAuth(Answer answer) throws InterruptedException {
        // A bare activity is enough to host the OAuth dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OAuthHelper.startOAuth(NewSnappiiRequestor.getSharedInstance(), 3, null, activity, answer);
        // Runs the main looper and sleeps 20 ms per round, up to 250 rounds, until the latest
        // dialog holds the web view. After the limit it returns whatever dialog is latest, which
        // may be null.
        for (int i = 0; i < 250 && !(ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.oauth_web_view) != null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The user signs in on the provider's page, which ends on the success page: its address.
     */
    private static String signIn(WebView webView) throws Exception {
        // OkHttp follows the provider's redirects, so the final response's request holds the
        // address where the sign-in ends.
        Response page = HttpClientFactory.createHttpClient().newCall(new Request.Builder().url(shadowOf(webView).getLastLoadedUrl()).build()).execute();
        String endUrl = page.request().url().toString();
        // Closing the response frees its connection.
        page.close();
        // Robolectric's web view loads nothing, so the client is told about the finished page by
        // hand, as a real web view would tell it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, endUrl);
        return endUrl;
    }

    /**
     * Before sign-in, the list over data source 3 shows no rows; after it, the one row served for
     * the source appears.
     */
    @Test
    public void aListOverTheWebServiceShowsItsRowsOnlyAfterTheSignIn() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        app.getAsJsonObject("dataSources").add("3", JsonParser.parseString("[{company: 'Acme'}]"));
        Activity window = server.open(app, JsonParser.parseString(
                "{id: 'tab_clients', type: 'UniversalForm', controls: [{id: 'list_clients', type: 'AdvancedControl', dataSourceId: 3}]}").getAsJsonObject());
        final SAdvancedListView list = StartApp.find(window.findViewById(android.R.id.content), SAdvancedListView.class);
        StartApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, list.getCount());

        signIn(ShadowDialog.getLatestDialog().findViewById(R.id.oauth_web_view));
        StartApp.waitFor(() -> list.getCount() == 1);
        assertEquals("Acme", list.getItemAtPosition(0));
    }

    @Test
    public void signingInWithTheProviderCompletesTheRegistration() throws Exception {
        ServerRule.publishExampleModule();
        UserLoginInfo ann = new UserLoginInfo();
        ann.setId(7);
        SnappiiApplication.getInstance().setUserInfo(ann);
        // True before sign-in means data source 3 still needs it; the value turns false once
        // sign-in completes.
        assertTrue(OAuthHelper.checkOAuthStatus(3));
        // Only tab_crm's first control is bound to the OAuth data source; tab_products' first
        // control gives null.
        assertEquals(Integer.valueOf(3), OAuthHelper.getOAuthDatasourceId(SnappiiApplication.getConfig().getControlById("tab_crm").getControls().get(0)));
        assertNull(OAuthHelper.getOAuthDatasourceId(SnappiiApplication.getConfig().getControlById("tab_products").getControls().get(0)));

        Answer answer = new Answer();
        Dialog dialog = startOAuth(answer);
        WebView webView = dialog.findViewById(R.id.oauth_web_view);
        String authenticationUrl = shadowOf(webView).getLastLoadedUrl();
        assertTrue(authenticationUrl, authenticationUrl.startsWith(server.server().getUrl() + "/oauth/authorize?token="));

        String endUrl = signIn(webView);

        // The handler receives the end page's address as its result.
        assertEquals(endUrl, answer.result);
        assertFalse(dialog.isShowing());
        assertFalse(OAuthHelper.checkOAuthStatus(3));
    }

    @Test
    public void aFailedSignInIsAnError() throws Exception {
        ServerRule.publishExampleModule();
        Answer answer = new Answer();
        WebView webView = startOAuth(answer).findViewById(R.id.oauth_web_view);
        // Ending on the server's failure page gives the handler an error instead of a result.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, server.server().getUrl() + "/oauth/OAuthFailure");
        assertEquals("Unknown error", answer.error.getMessage());
    }
}
