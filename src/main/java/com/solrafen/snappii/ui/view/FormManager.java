package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.snappii.project_database.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.values.SFormValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps which tab and which forms the app shows: for each tab that was opened, the values of its
 * open forms, the tab's own form first and the form on screen last. Each change is sent as the
 * app-local broadcast that the window's NavigationBroadcastReceiver turns into the form's
 * FormFragment in the window's form container.
 */
public class FormManager {
    /**
     * The action of the broadcasts that show a form.
     */
    public static final String NAVIGATION_ACTION = "com.solrafen.snappii.SNAPPII_ACTION";

    /**
     * How a form came to be shown.
     */
    public enum NavigationAction {
        CHANGE_TAB, PUSH_FORM, POP_FORM, RESET_FORM
    }

    private final Map<String, List<SFormValue>> forms = new HashMap<>();
    private String currentTab = "";
    private NavigationAction lastAction;
    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    /**
     * The window that shows the forms.
     */
    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * The window that shows the forms; null when it is gone.
     */
    public Activity getActivity() {
        return activityRef.get();
    }

    /**
     * Forgets every tab's forms; no tab is current.
     */
    public void resetTabs() {
        forms.clear();
        currentTab = "";
        lastAction = null;
    }

    /**
     * Shows the tab with the form that was last on screen in it, or its own form the first time.
     */
    public void changeTab(String tabId) {
        currentTab = tabId;
        List<SFormValue> tabForms = getTabForms(tabId);
        show(tabForms.get(tabForms.size() - 1), 0, NavigationAction.CHANGE_TAB);
    }

    /**
     * Opens a form over the current tab's forms.
     */
    public void pushForm(SFormValue value) {
        List<SFormValue> tabForms = forms.get(currentTab);
        if (tabForms == null) {
            // no tab shown yet: the form is the first one
            tabForms = new ArrayList<>();
            forms.put(currentTab, tabForms);
        } else if (value.getParentValue() == null && !tabForms.isEmpty()) {
            // opened from the form on screen
            value.setParentValue(tabForms.get(tabForms.size() - 1));
        }
        tabForms.add(value);
        show(value, 1, NavigationAction.PUSH_FORM);
    }

    /**
     * Closes the form on screen and shows the one under it; false when it is the tab's own form.
     */
    public boolean popForm() {
        List<SFormValue> tabForms = forms.get(currentTab);
        if (tabForms == null || tabForms.size() < 2) {
            return false;
        }
        tabForms.remove(tabForms.size() - 1);
        show(tabForms.get(tabForms.size() - 1), -1, NavigationAction.POP_FORM);
        return true;
    }

    /**
     * Closes the current tab's other forms and shows its own form anew, without the values
     * entered.
     */
    public void resetCurrentForm() {
        forms.remove(currentTab);
        show(getTabForms(currentTab).get(0), -1, NavigationAction.RESET_FORM);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /**
     * The values of the form on screen; null before a tab was shown.
     */
    public SFormValue getCurrentValue() {
        List<SFormValue> tabForms = forms.get(currentTab);
        return tabForms != null && !tabForms.isEmpty() ? tabForms.get(tabForms.size() - 1) : null;
    }

    /**
     * Whether the tab shows its own form, with no form opened over it.
     */
    public boolean isFirstFormForTab(String tabId) {
        List<SFormValue> tabForms = forms.get(tabId);
        return tabForms == null || tabForms.size() < 2;
    }

    private List<SFormValue> getTabForms(String tabId) {
        List<SFormValue> tabForms = forms.get(tabId);
        if (tabForms == null) {
            tabForms = new ArrayList<>();
            tabForms.add(new SFormValue(tabId));
            forms.put(tabId, tabForms);
        }
        return tabForms;
    }

    /**
     * Asks the window to show the form: it slides in from the right for a positive direction,
     * from the left for a negative one.
     */
    private void show(SFormValue value, int direction, NavigationAction action) {
        Intent intent = new Intent(NAVIGATION_ACTION);
        intent.putExtra("containerId", R.id.form_container);
        intent.putExtra("controlId", value.getControlId());
        intent.putExtra("navigationDirection", direction);
        intent.putExtra("navigation_action_from", lastAction);
        intent.putExtra("navigation_action_to", action);
        lastAction = action;
        Context context = activityRef.get() != null ? activityRef.get() : SnappiiApplication.getContext();
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
