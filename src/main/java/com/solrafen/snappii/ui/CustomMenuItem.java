package com.solrafen.snappii.ui;

import android.graphics.drawable.Drawable;

/**
 * An item that a view adds to its screen's menu: its icon and what a tap on it does.
 */
public class CustomMenuItem {
    public Drawable icon;
    public Runnable action;
}
