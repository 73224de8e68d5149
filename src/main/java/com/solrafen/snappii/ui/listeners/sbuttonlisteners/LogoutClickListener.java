package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.utils.LoginUtils;

/**
 * Logs the user out once they confirm it.
 */
public class LogoutClickListener implements Executor {
    private final Context context;

    /**
     * @param button the logout button or tab that was tapped
     */
    public LogoutClickListener(LogoutButton button, Context context) {
        this.context = context;
    }

    @Override
    public void execute() {
        LoginUtils.logoutConfirmation(context);
    }
}
