package com.solrafen.snappii.application;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.snappii.project_database.R;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.OfflineModeManager;
import com.solrafen.snappii.ui.view.WantToAppMenu;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

/**
 * The main window's toolbar, which is its action bar: the app theme's colours, the title of the
 * form on screen, and the menu, which shows when the app works offline and holds the items that
 * the views on screen add (a drawing's share and clear).
 */
public class ActionBarPresenter {

    public int getMenu() {
        return R.menu.app_activity_menu;
    }

    public void configureMenu(Activity activity, Menu menu, SnappiiAppModule appModule, Config config, FormManager formManager, int currentTabIndex) {
        MenuItem offline = menu.findItem(R.id.menu_offline);
        offline.setTitle(Utils.getLocalString("offlineModeTitle", activity.getString(R.string.offlineMode)));
        offline.setVisible(OfflineModeManager.getInstance().isOffline());
        for (WantToAppMenu view : ViewUtils.findShownViews(activity.findViewById(android.R.id.content), WantToAppMenu.class)) {
            for (final CustomMenuItem custom : view.getCustomMenuItem()) {
                MenuItem item = menu.add(Menu.NONE, Menu.FIRST + menu.size(), Menu.NONE, "");
                item.setIcon(custom.icon);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        custom.action.run();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Whether the item was one of this menu's; the offline sign does nothing when tapped.
     */
    public boolean processMenuItemClick(Activity activity, MenuItem item) {
        return item.getItemId() == R.id.menu_offline;
    }

    /**
     * Colours the toolbar in the theme's navigation bar colour, its text in black or white, whichever
     * reads better on it, and the window in the theme's background colour.
     */
    public void applyStyle(AppCompatActivity activity, AppTheme appTheme) {
        if (appTheme == null) {
            return;
        }
        int navBarColor = appTheme.getNavBarColor();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(navBarColor);
            toolbar.setTitleTextColor(getTextColor(navBarColor));
        }
        activity.getWindow().getDecorView().setBackgroundColor(appTheme.getBackgroundColor());
    }

    /**
     * Black or white, whichever reads better on the colour.
     */
    public static int getTextColor(int backgroundColor) {
        return ColorUtils.calculateLuminance(backgroundColor | 0xFF000000) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    public void setTitle(AppCompatActivity activity, String title) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }
}
