/*
 * Gives SocialPostListener the Twitter specifics: the package name of Twitter's Android app, and a
 * web address that opens a tweet composer.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.net.Uri;

import com.solrafen.snappii.config.controls.PostTwitterButton;
import com.solrafen.snappii.values.SFormValue;

/**
 * Posts the button's message and link to Twitter.
 */
public class PostTwitterListener extends SocialPostListener {

    public PostTwitterListener(Context context, PostTwitterButton button, SFormValue formValue) {
        super(context, button, formValue);
    }

    @Override
    String getAppPackage() {
        return "com.twitter.android";
    }

    @Override
    Uri getSharePage(String message, String link) {
        // The message goes in text and the link in url; the builder percent-encodes both, so an &
        // or # in the message can't split the query.
        return Uri.parse("https://twitter.com/intent/tweet").buildUpon()
                .appendQueryParameter("text", message)
                .appendQueryParameter("url", link)
                .build();
    }
}
