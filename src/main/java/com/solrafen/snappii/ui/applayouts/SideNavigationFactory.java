/*
 * Builds the drawer navigation. The presenter hides the bottom bar, unlocks the drawer and fills
 * the side list with one 48 dp row per visible tab, tinted with a faint wash of the navigation bar
 * colour when current. It hooks into NavigationPresenter at four points: tapping a tab closes the
 * drawer, the home button on a tab's first form opens it, the back key closes it when open, and
 * applyHomeButton swaps the up arrow for a menu indicator. The theme is read once, when the
 * presenter is made.
 */
package com.solrafen.snappii.ui.applayouts;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.utils.ColorUtils;

/**
 * Side navigation (any navigationType but 0): the tabs listed in a drawer at the side, which the
 * toolbar's menu button opens.
 */
public class SideNavigationFactory implements NavigationFactory {
    private final SnappiiAppModule appModule;

    public SideNavigationFactory(SnappiiAppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public NavigationPresenter createPresenter(RootViewHolderImpl viewHolder) {
        return new SideNavigationPresenter(appModule, viewHolder);
    }

    private static class SideNavigationPresenter extends NavigationPresenter {
        private final AppTheme theme;

        SideNavigationPresenter(SnappiiAppModule appModule, RootViewHolderImpl viewHolder) {
            super(appModule, viewHolder);
            theme = appModule.getConfig().getAppTheme();
        }

        @Override
        protected ViewGroup getTabsContainer() {
            // The bar belongs to the same root view as the drawer, so it is hidden here rather
            // than left empty below the forms.
            viewHolder.getBottomNavigation().setVisibility(View.GONE);
            viewHolder.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            // The list's parent takes the theme background, not the list itself, so the whole
            // drawer panel is coloured rather than only the rows.
            LinearLayout list = viewHolder.getSideNavigation();
            ((View) list.getParent()).setBackgroundColor(theme.getBackgroundColor());
            return list;
        }

        @Override
        protected View createTabView(Context context, Control tab) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Each row is 48 dp high and padded 16 dp left and right, and its 24 dp icon sits 16
            // dp from the title.
            row.setPadding(dp(context, 16), 0, dp(context, 16), 0);
            row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 48)));
            ImageView icon = createIcon(context, tab);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24));
            iconParams.rightMargin = dp(context, 16);
            row.addView(icon, iconParams);
            TextView title = new TextView(context);
            title.setText(tab.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setTextColor(theme.getForegroundColor());
            title.setSingleLine(true);
            // Width 0 with weight 1 lets the title take the space left after the icon and its
            // margin; single line keeps each row at its fixed height.
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            return row;
        }

        @Override
        protected void styleTabView(View tabView, boolean selected) {
            // The current row gets the navigation bar colour passed through ColorUtils.adjustAlpha
            // with 0.2, and other rows get colour 0, which is fully transparent.
            tabView.setBackgroundColor(selected ? ColorUtils.adjustAlpha(theme.getNavBarColor(), 0.2f) : 0);
        }

        @Override
        protected void onTabSelected() {
            // Closing after a tap shows the tab's form at once; setup also reaches this through
            // selectTab(0), while the drawer is still closed.
            viewHolder.getDrawerLayout().closeDrawer(GravityCompat.START);
        }

        /**
         * On the tab's own form the home button is the menu button that opens the drawer.
         */
        @Override
        protected void applyHomeButton(ActionBar actionBar, boolean hasOneForm) {
            // Up stays enabled on every form; with hasOneForm the indicator becomes a
            // DrawerArrowDrawable, otherwise null brings back the default up arrow.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(hasOneForm ? new DrawerArrowDrawable(viewHolder.getRoot().getContext()) : null);
        }

        @Override
        protected boolean onHomeOnTabForm() {
            // Reached from optionsItemSelected only when the current form is the tab's first, so
            // the menu indicator opens the drawer instead of going back.
            viewHolder.getDrawerLayout().openDrawer(GravityCompat.START);
            return true;
        }

        @Override
        public boolean backButtonPressed() {
            DrawerLayout drawer = viewHolder.getDrawerLayout();
            // An open drawer takes the back key; when it's closed, false lets the caller handle
            // back as usual.
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
            return false;
        }
    }
}
