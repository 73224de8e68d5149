package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.ui.CustomMenuItem;

import java.util.List;

/**
 * A view that adds its own items to the menu of the screen it is on.
 */
public interface WantToAppMenu {
    List<CustomMenuItem> getCustomMenuItem();
}
