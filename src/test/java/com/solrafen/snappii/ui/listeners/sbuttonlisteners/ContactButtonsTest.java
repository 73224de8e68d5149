package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactButtonsTest {
    @Test
    public void theCallButtonDialsWhereThereIsADialerAndTellsWhyNotElsewhere() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        new CallButtonClick(activity, "+15550100").execute();
        assertEquals("No applications to make a call found on device", ShadowToast.getTextOfLatestToast());

        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter dials = new IntentFilter(Intent.ACTION_DIAL);
        dials.addCategory(Intent.CATEGORY_DEFAULT);
        dials.addDataScheme("tel");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(dialer, dials);
        new CallButtonClick(activity, "+15550100").execute();
        assertEquals("tel:+15550100", shadowOf(activity).getNextStartedActivity().getDataString());

        // a device without a phone says so
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        new CallButtonClick(activity, "+15550100").execute();
        assertEquals("Your device does not support this feature", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void addToContactsOpensTheContactEditorFilledIn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AddToContactListener(activity, "Ann Lee", "1 Field Rd", "+15550100", "ann@example.com", "Field Notes").execute();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, insert.getType());
        assertEquals("Ann Lee", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("ann@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    }
}
