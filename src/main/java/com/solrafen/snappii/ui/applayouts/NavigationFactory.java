package com.solrafen.snappii.ui.applayouts;

/**
 * Makes the navigation between the app's tabs that the config asks for.
 */
public interface NavigationFactory {
    NavigationPresenter createPresenter(RootViewHolderImpl viewHolder);
}
