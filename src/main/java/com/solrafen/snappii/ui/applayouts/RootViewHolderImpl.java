package com.solrafen.snappii.ui.applayouts;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.snappii.project_database.R;

/**
 * The views of the main window's layout (R.layout.app_activity_layout) that the navigation uses.
 */
public class RootViewHolderImpl {
    private final View root;
    private final Toolbar toolbar;
    private final LinearLayout bottomNavigation;
    private final DrawerLayout drawerLayout;
    private final LinearLayout sideNavigation;

    public RootViewHolderImpl(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        bottomNavigation = root.findViewById(R.id.bottom_navigation);
        drawerLayout = root.findViewById(R.id.drawer_layout);
        sideNavigation = root.findViewById(R.id.side_navigation);
    }

    public View getRoot() {
        return root;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * The tab bar below the forms.
     */
    public LinearLayout getBottomNavigation() {
        return bottomNavigation;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * The list of tabs in the drawer at the side.
     */
    public LinearLayout getSideNavigation() {
        return sideNavigation;
    }
}
