package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.SocialPostButton;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Posts a message with a link to a social network: shared to the network's app when the device
 * has it, else through the network's share page in the browser. The message is the form's data
 * source item's field when the button names one that the item has, else the button's own.
 */
abstract class SocialPostListener implements Executor {

    private final Context context;
    private final SocialPostButton button;
    private final SFormValue formValue;

    SocialPostListener(Context context, SocialPostButton button, SFormValue formValue) {
        this.context = context;
        this.button = button;
        this.formValue = formValue;
    }

    /** The network's app. */
    abstract String getAppPackage();

    /** The network's share page for the message and link. */
    abstract Uri getSharePage(String message, String link);

    @Override
    public void execute() {
        String message = getMessage();
        String link = button.getLink();
        String text = StringUtils.isNotBlank(link) ? StringUtils.defaultString(message) + " " + link : message;

        Intent post = new Intent(Intent.ACTION_SEND);
        post.setType("text/plain");
        post.putExtra(Intent.EXTRA_TEXT, StringUtils.trim(text));
        post.setPackage(getAppPackage());
        if (post.resolveActivity(context.getPackageManager()) == null) {
            post = new Intent(Intent.ACTION_VIEW, getSharePage(StringUtils.defaultString(message), StringUtils.defaultString(link)));
        }
        try {
            context.startActivity(post);
        } catch (ActivityNotFoundException e) {
            Timber.e("No applications to post found on device");
            Toast.makeText(context, "No applications to post found on device", Toast.LENGTH_LONG).show();
        }
    }

    private String getMessage() {
        if (formValue != null && formValue.getDatasourceItem() != null) {
            SValue value = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), button.getMessageFieldId());
            if (value != null && value.getTextValue() != null) {
                return value.getTextValue();
            }
        }
        return button.getMessage();
    }
}
