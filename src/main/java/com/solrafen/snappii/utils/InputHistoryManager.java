/*
 * Keeps a per-control list of past input values in the app preferences and connects it to input
 * views. New values come in two ways: through a view that implements HasInputHistory, or directly
 * by control id. Both paths skip blank values and values already in the list, then pass the whole
 * list to saveInputHistory, which stores only the 30 newest. setInputHistory loads the stored list
 * into an adapter and writes the adapter's unfiltered items back each time one is removed. Loading
 * and saving both depend on the application having an app module.
 */
package com.solrafen.snappii.utils;

import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.ui.adapters.InputHistoryItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InputHistoryManager {
    /**
     * The view's own item list is the source, so what gets saved is everything the view already
     * held plus the new value. When history is disabled for the view, nothing is added or saved.
     */
    public static void addInputHistory(final String controlId, final HasInputHistory view) {
        if (view.isHistoryEnabled()) {
            String historyValue = view.getCurrentValue();
            if (!view.getHistoryItems().contains(historyValue)
                    && org.apache.commons.lang3.StringUtils.isNotBlank(historyValue)) {
                view.addHistoryItem(historyValue);
                List<String> items = view.getHistoryItems();
                saveInputHistory(controlId, items);
            }
        }
    }

    public static void addToHistory(final String controlId, String value) {
        // Unlike addInputHistory, this path never touches a view. It reads the stored list for the
        // control, and a null result is replaced by a fresh empty list.
        List<String> controlHistory = loadHistoryItems(controlId);
        if (controlHistory == null) {
            controlHistory = new ArrayList<>();
        }
        if (!controlHistory.contains(value) && org.apache.commons.lang3.StringUtils.isNotBlank(value)) {
            controlHistory.add(value);
            saveInputHistory(controlId, controlHistory);
        }
    }

    public static void setInputHistory(final String controlId, final HasInputHistory view) {
        final List<String> histItems = loadHistoryItems(controlId);
        // The view is cast to View to reach a Context, so any HasInputHistory passed here must
        // also be an Android View.
        final InputHistoryItemAdapter historyAdapter = new InputHistoryItemAdapter(((View) view).getContext(), histItems);
        historyAdapter.setOnRemoveItemListener(new InputHistoryItemAdapter.onRemoveItemListener() {
            @Override
            public void itemRemoved(InputHistoryItemAdapter adapter, int removedFormPos) {
                view.removeHistoryItem(removedFormPos);
                historyAdapter.notifyDataSetChanged();
                // The adapter's unfiltered items are saved rather than the visible ones, so
                // removing an entry while a filter is active does not also drop the entries hidden
                // by that filter.
                saveInputHistory(controlId, adapter.getNonFilteredItems());
            }
        });
        view.setHistoryAdapter(historyAdapter);
    }

    private static List<String> loadHistoryItems(final String controlId) {
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        // Without an app module the result is an empty list, so the control shows no history.
        return appModule == null
                ? Collections.<String>emptyList()
                : appModule.getAppPrefsProvider().getAppPrefs().getHistoryForControl(controlId);
    }

    private static void saveInputHistory(final String controlId, List<String> items) {
        // For example, 45 items give a count of 30 and a sub-list from index 15 to 45, while 10
        // items are all kept.
        int itemsToSaveCount = Math.min(items.size(), 30);
        // the newest values, which are appended last
        List<String> itemsToSave = items.subList(items.size() - itemsToSaveCount, items.size());

        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        // Without an app module the trimmed list is computed but not stored.
        if (appModule != null) {
            appModule.getAppPrefsProvider().getAppPrefs().setHistoryForControl(controlId, itemsToSave);
        }
    }
}
