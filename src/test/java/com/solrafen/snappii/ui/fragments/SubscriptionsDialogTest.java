package com.solrafen.snappii.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.snappii.project_database.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsDialogTest {
    /**
     * The dialog as the window's subscription dialogs are: the base with its own texts.
     */
    public static class Dialog extends AbstractSubscriptionsDialogFragment {
    }

    @Test
    public void theDialogShowsItsTextsAndTheContactsItIsGiven() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new Dialog();
        Bundle arguments = new Bundle();
        arguments.putString("email", "sales@example.com");
        arguments.putInt("primaryColor", Color.BLUE);
        dialog.setArguments(arguments);
        dialog.show(activity.getFragmentManager(), "subscriptions");
        ShadowLooper.idleMainLooper();

        View view = dialog.getView();
        assertEquals("This functionality is available for subscribers only",
                ((TextView) view.findViewById(R.id.sub_title)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.sub_btn_phone).getVisibility());
        Button cancel = view.findViewById(R.id.sub_btn_cancel);
        assertEquals("No thanks", cancel.getText().toString());
        assertEquals(Color.BLUE, cancel.getCurrentTextColor());

        // a mail app on the device gets the address
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), mailApp);
        view.findViewById(R.id.sub_btn_email).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sales@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isAdded());
    }
}
