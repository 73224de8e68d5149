/*
 * Starts an SMS compose screen addressed to one number, with the text filled in, or shows a
 * message when no app can handle it.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import timber.log.Timber;

/**
 * Opens the device's messaging app with a new text message to the number.
 */
public class SendSMSListener implements Executor {

    private Context context;
    private String phoneNumber;
    private String messageText;

    public SendSMSListener(Context context, String phoneNumber, String messageText) {
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.messageText = messageText;
    }

    @Override
    public void execute() {
        // The number is percent-encoded so that + and spaces survive in the URI: "+1 555" becomes
        // smsto:%2B1%20555. A null number leaves a bare smsto: with no recipient.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phoneNumber != null ? Uri.encode(phoneNumber) : "")));
        smsIntent.putExtra("sms_body", messageText);
        try {
            context.startActivity(smsIntent);
        } catch (ActivityNotFoundException e) {
            // Catching ActivityNotFoundException means a device with no messaging app shows a
            // message instead of crashing on the tap.
            Timber.e("No applications to send a message found on device");
            Toast.makeText(context, "No applications to send a message found on device", Toast.LENGTH_LONG).show();
        }
    }
}
