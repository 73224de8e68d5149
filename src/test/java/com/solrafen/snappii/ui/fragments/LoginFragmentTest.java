package com.solrafen.snappii.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static void logIn(ViewGroup form, String email, String password, String toast) throws InterruptedException {
        ((EditText) form.getChildAt(0)).setText(email);
        ((EditText) form.getChildAt(1)).setText(password);
        form.getChildAt(2).performClick();
        for (int i = 0; i < 250 && toast != null && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void theServerChecksTheUsersPasswordAndTheUserIsLoggedIn() throws Exception {
        AppLoadTest.launch();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginFragment login = new LoginFragment();
        login.show(activity.getFragmentManager(), "user_info_fragment");
        ShadowLooper.idleMainLooper();
        ViewGroup form = (ViewGroup) login.getView();

        logIn(form, "ann@", "secret123", "emailAddressNeededMessage");
        assertEquals("emailAddressNeededMessage", ShadowToast.getTextOfLatestToast());
        logIn(form, "ann@example.com", "wrong-password", "Wrong e-mail or password");
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());

        logIn(form, "ann@example.com", "secret123", null);
        for (int i = 0; i < 250 && login.isAdded(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(login.isAdded());
        assertEquals(7, SnappiiApplication.getInstance().getUserInfo().getID());
        assertEquals("Ann Lee", SnappiiApplication.getInstance().getUserInfo().getName());
    }
}
