package com.solrafen.snappii.interfaces;

/**
 * Told when the user logged out.
 */
public interface LogoutListener {
    void onLogout();
}
