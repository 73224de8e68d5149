/*
 * Gives SocialPostListener the Facebook specifics: the package name of Facebook's Android app, and
 * a web share address that carries the link and the message.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.net.Uri;

import com.solrafen.snappii.config.controls.PostFacebookButton;
import com.solrafen.snappii.values.SFormValue;

/**
 * Posts the button's message and link to Facebook.
 */
public class PostFacebookListener extends SocialPostListener {

    public PostFacebookListener(Context context, PostFacebookButton button, SFormValue formValue) {
        super(context, button, formValue);
    }

    @Override
    String getAppPackage() {
        return "com.facebook.katana";
    }

    @Override
    Uri getSharePage(String message, String link) {
        return Uri.parse("https://www.facebook.com/sharer/sharer.php").buildUpon()
                .appendQueryParameter("u", link)
                .appendQueryParameter("quote", message)
                .build();
    }
}
