package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.view.View;

import com.solrafen.snappii.config.controls.LoginButton;
import com.solrafen.snappii.ui.fragments.LoginFragment;

/**
 * Opens the app's login: the user's e-mail and password are checked by the server, and the user
 * it answers with is logged in.
 */
public class LoginClickListener implements Executor {
    private final Activity activity;

    /**
     * @param button the login button that was tapped
     * @param parentView the form that it is on
     */
    public LoginClickListener(Activity activity, LoginButton button, View parentView) {
        this.activity = activity;
    }

    @Override
    public void execute() {
        new LoginFragment().show(activity.getFragmentManager(), LoginFragment.class.getSimpleName());
    }
}
