/*
 * Robolectric tests for the community dialogs, which post questions, responses and reviews through
 * the shared requestor to the rule's server. show() hosts each dialog in a fresh bare Activity and
 * idles the looper so that its view exists. The dialogs report success through the callback
 * Runnable, which sets a one-element flag. awaitCallback() polls that flag for up to about five
 * seconds. Server state is then checked through community(42, false) for questions and
 * community(42, true) for reviews, as the tests use them.
 */
package com.solrafen.snappii.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.snappii.project_database.R;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommunityDialogsTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * A one-element array lets the anonymous Runnable set the flag, because captured locals must
     * be effectively final. Tests reset it to false before each new post.
     */
    private final boolean[] calledBack = new boolean[1];
    private final Runnable callback = new Runnable() {
        @Override
        public void run() {
            calledBack[0] = true;
        }
    };

    private static View show(DialogFragment dialog) {
        // A new host activity for each dialog keeps one dialog's fragment manager separate from
        // the next.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog.show(activity.getFragmentManager(), "community");
        ShadowLooper.idleMainLooper();
        return dialog.getView();
    }

    private void awaitCallback() throws InterruptedException {
        // Returns quietly after 250 rounds of 20 ms, about five seconds. The caller's assertions
        // report a timeout as a failure.
        for (int i = 0; i < 250 && !calledBack[0]; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void aQuestionAndItsResponseAreKeptByTheServer() throws Exception {
        // Loads the app first, so that the shared requestor has an app to post for.
        AppLoadTest.launch();
        AddQuestionFragment question = new AddQuestionFragment();
        question.setRequestor(NewSnappiiRequestor.getSharedInstance());
        question.setCallback(callback);
        View view = show(question);
        // an empty question is refused, and the dialog stays usable
        view.findViewById(R.id.btnYes).performClick();
        // An empty question is refused locally with a toast, and the dialog is not locked.
        assertEquals("Error add response", ShadowToast.getTextOfLatestToast());
        assertTrue(question.isCancelable());

        ((EditText) view.findViewById(R.id.question)).setText("When is the harvest?");
        view.findViewById(R.id.btnYes).performClick();
        // while it is posted the dialog can't be closed
        assertFalse(question.isCancelable());
        awaitCallback();
        assertTrue(calledBack[0]);
        assertFalse(question.isAdded());

        // Resets the flag, so the response's callback is awaited on its own.
        calledBack[0] = false;
        AddResponseFragment response = new AddResponseFragment();
        response.setRequestor(NewSnappiiRequestor.getSharedInstance());
        // Question id 1 is the question posted above; the server assertions below find the
        // response nested under it.
        response.setQuestionId(1);
        response.setCallback(callback);
        view = show(response);
        ((EditText) view.findViewById(R.id.question)).setText("In September");
        view.findViewById(R.id.btnYes).performClick();
        awaitCallback();
        List<JsonObject> questions = server.server().community(42, false);
        assertEquals("When is the harvest?", questions.get(0).get("text").getAsString());
        assertEquals("In September", questions.get(0).getAsJsonArray("responses").get(0).getAsJsonObject().get("text").getAsString());
    }

    @Test
    public void aReviewIsPostedWithTheUserAndTheBusinessesPlace() throws Exception {
        AppLoadTest.launch();
        UserLoginInfo ann = new UserLoginInfo();
        ann.setId(7);
        // The logged-in user's id, 7, is what the server stores as the review's userId.
        SnappiiApplication.getInstance().setUserInfo(ann);
        AddReviewFragment review = new AddReviewFragment();
        review.setRequestor(NewSnappiiRequestor.getSharedInstance());
        // The business's first address supplies the latitude and longitude of the posted review.
        review.setBusiness(new Gson().fromJson("{name:'Green Farm',addresses:[{latitude:52.2,longitude:21.0}]}", Business.class));
        review.setCallback(callback);
        View view = show(review);
        ((RatingBar) view.findViewById(R.id.review_rating)).setRating(4);
        ((EditText) view.findViewById(R.id.review_text)).setText("Fresh and friendly");
        view.findViewById(R.id.review_add_button).performClick();

        // Checked directly after the click, with no awaitCallback.
        assertTrue(calledBack[0]);
        JsonObject kept = server.server().community(42, true).get(0);
        assertEquals(7, kept.get("userId").getAsInt());
        assertEquals(4, kept.get("rating").getAsInt());
        assertEquals("Green Farm", kept.get("businessName").getAsString());
        assertEquals(52.2, kept.get("latitude").getAsDouble(), 0);

        // a business without a place can't be reviewed
        calledBack[0] = false;
        review = new AddReviewFragment();
        review.setRequestor(NewSnappiiRequestor.getSharedInstance());
        // A Business with no addresses gives no place, so the review is not posted, the dialog
        // stays cancelable and the server still holds one review.
        review.setBusiness(new Business());
        view = show(review);
        ((EditText) view.findViewById(R.id.review_text)).setText("Nice");
        view.findViewById(R.id.review_add_button).performClick();
        assertFalse(calledBack[0]);
        assertTrue(review.isCancelable());
        assertEquals(1, server.server().community(42, true).size());
    }

    @Test
    public void aQuestionOrResponseThatFailsAfterTheScreenTurnedLeavesTheDialogUsable() throws Exception {
        AppLoadTest.launch();
        // Stopping the server makes each post fail.
        server.server().stop();
        AddQuestionFragment question = new AddQuestionFragment();
        question.setRequestor(NewSnappiiRequestor.getSharedInstance());
        AddResponseFragment response = new AddResponseFragment();
        response.setRequestor(NewSnappiiRequestor.getSharedInstance());
        response.setQuestionId(1);
        for (DialogFragment dialog : new DialogFragment[]{question, response}) {
            ActivityController<Activity> window = Robolectric.buildActivity(Activity.class).setup();
            dialog.show(window.get().getFragmentManager(), "community");
            ShadowLooper.idleMainLooper();
            ((EditText) dialog.getView().findViewById(R.id.question)).setText("When is the harvest?");
            dialog.getView().findViewById(R.id.btnYes).performClick();
            // the screen turns while the post is under way, and the post fails
            window.pause().stop().destroy();
            for (int i = 0; i < 250 && !dialog.isCancelable(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(dialog.isCancelable());
        }
    }
}
