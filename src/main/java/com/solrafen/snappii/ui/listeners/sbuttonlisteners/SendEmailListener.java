package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import timber.log.Timber;

/**
 * Opens the device's mail app with a new email to the address, with the text as its body.
 */
public class SendEmailListener implements Executor {

    private Context context;
    private String emailText;
    private String emailAddress;

    public SendEmailListener(Context context, String emailText, String emailAddress) {
        this.context = context;
        this.emailText = emailText;
        this.emailAddress = emailAddress;
    }

    @Override
    public void execute() {
        // "mailto:" leaves the choice to the apps that send email, not those that share any text.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        if (emailAddress != null) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
        try {
            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Timber.e("No applications to send an email found on device");
            Toast.makeText(context, "No applications to send an email found on device", Toast.LENGTH_LONG).show();
        }
    }
}
