/*
 * Builds the bottom-bar navigation. The factory hands out a BottomNavigationPresenter bound to the
 * app module and the window's view holder. NavigationPresenter.setup calls getTabsContainer once,
 * then createTabView for each visible tab, then styleTabView on every tab whenever the current tab
 * changes. The bar colour is read from the theme when the presenter is made, and the title colour
 * is derived from it, so both stay fixed for the presenter's life. The drawer is locked shut
 * because this layout puts no tabs at the side.
 */
package com.solrafen.snappii.ui.applayouts;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.controls.Control;

/**
 * Bottom navigation (the config's navigationType 0): the tabs side by side in a bar below the
 * forms, in the theme's navigation bar colour.
 */
public class BottomNavigationFactory implements NavigationFactory {
    private final SnappiiAppModule appModule;

    public BottomNavigationFactory(SnappiiAppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public NavigationPresenter createPresenter(RootViewHolderImpl viewHolder) {
        return new BottomNavigationPresenter(appModule, viewHolder);
    }

    private static class BottomNavigationPresenter extends NavigationPresenter {
        /**
         * Both colours are read once in the constructor, so a theme change reaches the bar only
         * through a new presenter.
         */
        private final int barColor;
        private final int textColor;

        BottomNavigationPresenter(SnappiiAppModule appModule, RootViewHolderImpl viewHolder) {
            super(appModule, viewHolder);
            barColor = appModule.getConfig().getAppTheme().getNavBarColor();
            // The title colour is what ActionBarPresenter.getTextColor gives for the bar colour,
            // the same call applyNavigation uses to tint the toolbar's navigation icon, so the
            // titles and the icon match.
            textColor = ActionBarPresenter.getTextColor(barColor);
        }

        @Override
        protected ViewGroup getTabsContainer() {
            // Locked closed so a swipe from the edge can't open the drawer, since no tabs are
            // added to the side list in this layout.
            viewHolder.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            LinearLayout bar = viewHolder.getBottomNavigation();
            bar.setVisibility(View.VISIBLE);
            bar.setBackgroundColor(barColor);
            return bar;
        }

        @Override
        protected View createTabView(Context context, Control tab) {
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            // Width 0 with weight 1 gives each item an equal share of the bar; with four tabs, for
            // example, each gets a quarter of its width.
            item.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            ImageView icon = createIcon(context, tab);
            // The icon is 24 dp square, and createIcon sets it to GONE when the tab has no image,
            // leaving the title alone in the centre.
            item.addView(icon, new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24)));
            TextView title = new TextView(context);
            title.setText(tab.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            title.setTextColor(textColor);
            title.setGravity(Gravity.CENTER);
            title.setSingleLine(true);
            item.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return item;
        }

        @Override
        protected void styleTabView(View tabView, boolean selected) {
            // The selected tab is fully opaque and the others are at 0.6 alpha, with no colour
            // change, so the bar colour carries the look.
            tabView.setAlpha(selected ? 1f : 0.6f);
        }
    }
}
