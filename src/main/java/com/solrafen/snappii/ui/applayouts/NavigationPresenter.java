package com.solrafen.snappii.ui.applayouts;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.activities.TabsVisibilityManager;
import com.solrafen.snappii.ui.drawable.AsyncDrawable;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.values.SFormValue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * The navigation between the app's tabs in the main window: it shows the tabs that the user's
 * type may see, each with its title and icon, opens the tab tapped, and puts the title of the form
 * on screen and the way back in the toolbar. Subclasses place the tabs.
 */
public abstract class NavigationPresenter {
    protected final SnappiiAppModule appModule;
    protected final RootViewHolderImpl viewHolder;
    private final List<View> tabViews = new ArrayList<>();
    private List<Control> tabs = new ArrayList<>();
    private int currentTabIndex = -1;
    private Activity activity;
    private FormManager formManager;

    protected NavigationPresenter(SnappiiAppModule appModule, RootViewHolderImpl viewHolder) {
        this.appModule = appModule;
        this.viewHolder = viewHolder;
    }

    /**
     * Shows the window's layout with the tabs, and opens the first tab, or with
     * forceCurrentTabSelectedIfExists the form manager's current tab again when the user still
     * sees it.
     */
    public void setup(Activity activity, FormManager formManager, boolean forceCurrentTabSelectedIfExists) {
        this.activity = activity;
        this.formManager = formManager;
        activity.setContentView(viewHolder.getRoot());
        String userType = SnappiiApplication.getInstance().getUserInfo().getUserType();
        tabs = new TabsVisibilityManager(appModule.getConfig().getTabs()).getVisibleTabs(userType);
        ViewGroup container = getTabsContainer();
        for (int i = 0; i < tabs.size(); i++) {
            View tabView = createTabView(activity, tabs.get(i));
            final int index = i;
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            tabViews.add(tabView);
            container.addView(tabView);
        }
        showSelectedTab();
        int current = forceCurrentTabSelectedIfExists ? indexOf(formManager.getCurrentTab()) : -1;
        if (current >= 0) {
            currentTabIndex = current;
            showSelectedTab();
            formManager.changeTab(formManager.getCurrentTab());
        } else if (!tabs.isEmpty()) {
            selectTab(0);
        }
    }

    private int indexOf(String tabId) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getControlId().equals(tabId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Asks the window to open the tab (sticky, so that a window that listens only once it shows
     * takes it then); the tab shows as current once its form is on screen.
     */
    protected void selectTab(int index) {
        EventBus.getDefault().postSticky(new BusMessages.ChangeTab(tabs.get(index).getControlId()));
        onTabSelected();
    }

    private void showSelectedTab() {
        for (int i = 0; i < tabViews.size(); i++) {
            tabViews.get(i).setSelected(i == currentTabIndex);
            styleTabView(tabViews.get(i), i == currentTabIndex);
        }
    }

    /**
     * The position of the current tab among those shown; -1 before one was opened.
     */
    public int getCurrentTabIndex() {
        return currentTabIndex;
    }

    /**
     * Shows the title of the form on screen, and the toolbar's back arrow when a form is open over
     * the tab's own form.
     */
    public void applyNavigation(Activity activity, ActionBarPresenter actionBarPresenter, boolean hasOneForm) {
        currentTabIndex = indexOf(formManager.getCurrentTab());
        showSelectedTab();
        AppCompatActivity compatActivity = (AppCompatActivity) activity;
        actionBarPresenter.setTitle(compatActivity, getFormTitle());
        ActionBar actionBar = compatActivity.getSupportActionBar();
        if (actionBar != null) {
            applyHomeButton(actionBar, hasOneForm);
            Drawable navigationIcon = viewHolder.getToolbar().getNavigationIcon();
            if (navigationIcon != null) {
                DrawableCompat.setTint(DrawableCompat.wrap(navigationIcon.mutate()),
                        ActionBarPresenter.getTextColor(appModule.getConfig().getAppTheme().getNavBarColor()));
            }
        }
    }

    /**
     * The title of the form on screen, else of the current tab.
     */
    private String getFormTitle() {
        Config config = appModule.getConfig();
        SFormValue value = formManager != null ? formManager.getCurrentValue() : null;
        Control form = value != null ? config.getControlById(value.getControlId()) : null;
        if (form != null && StringUtils.isNotBlank(form.getTitle())) {
            return form.getTitle();
        }
        return currentTabIndex >= 0 ? tabs.get(currentTabIndex).getTitle() : config.getName();
    }

    /**
     * The toolbar's home button: back when a form is open over the tab's own form.
     */
    protected void applyHomeButton(ActionBar actionBar, boolean hasOneForm) {
        actionBar.setDisplayHomeAsUpEnabled(!hasOneForm);
    }

    /**
     * The toolbar's home button goes back to the form under the one on screen.
     */
    public boolean optionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        if (!formManager.isFirstFormForTab(formManager.getCurrentTab())) {
            activity.onBackPressed();
            return true;
        }
        return onHomeOnTabForm();
    }

    /**
     * The home button on the tab's own form; false when it does nothing.
     */
    protected boolean onHomeOnTabForm() {
        return false;
    }

    /**
     * Whether the navigation took the back key itself.
     */
    public boolean backButtonPressed() {
        return false;
    }

    /**
     * The tab's icon, from the config's image address, loaded through AsyncDrawable; a relative
     * address is on the app's server. A tab without one shows its title alone.
     */
    protected ImageView createIcon(Context context, Control tab) {
        ImageView icon = new ImageView(context);
        if (StringUtils.isNotBlank(tab.getImageUrl())) {
            String url = URI.create(SnappiiApplication.getInstance().getProcessorUrl()).resolve(tab.getImageUrl()).toString();
            icon.setImageDrawable(new AsyncDrawable(url));
        } else {
            icon.setVisibility(View.GONE);
        }
        return icon;
    }

    protected static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    /**
     * Where the tabs are placed; the navigation shows it.
     */
    protected abstract ViewGroup getTabsContainer();

    /**
     * One tab's view, with its title and icon.
     */
    protected abstract View createTabView(Context context, Control tab);

    protected abstract void styleTabView(View tabView, boolean selected);

    /**
     * After a tab was tapped.
     */
    protected void onTabSelected() {
    }
}
