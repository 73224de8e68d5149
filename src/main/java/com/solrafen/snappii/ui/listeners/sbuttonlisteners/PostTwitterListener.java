package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.net.Uri;

import com.solrafen.snappii.config.controls.PostTwitterButton;
import com.solrafen.snappii.values.SFormValue;

/**
 * Posts the button's message and link to Twitter.
 */
public class PostTwitterListener extends SocialPostListener {

    private final PostTwitterButton button;

    public PostTwitterListener(Context context, PostTwitterButton button, SFormValue formValue) {
        super(context, formValue);
        this.button = button;
    }

    @Override
    String getAppPackage() {
        return "com.twitter.android";
    }

    @Override
    Uri getSharePage(String message, String link) {
        return Uri.parse("https://twitter.com/intent/tweet").buildUpon()
                .appendQueryParameter("text", message)
                .appendQueryParameter("url", link)
                .build();
    }

    @Override
    String getButtonMessage() {
        return button.getMessage();
    }

    @Override
    String getMessageFieldId() {
        return button.getMessageFieldId();
    }

    @Override
    String getLink() {
        return button.getLink();
    }
}
