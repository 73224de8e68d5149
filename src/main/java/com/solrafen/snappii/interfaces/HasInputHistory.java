package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.adapters.InputHistoryItemAdapter;

import java.util.List;

/**
 * An input that offers the values entered in it before.
 */
public interface HasInputHistory {
    boolean isHistoryEnabled();

    String getCurrentValue();

    List<String> getHistoryItems();

    void addHistoryItem(String item);

    void removeHistoryItem(int position);

    void setHistoryAdapter(InputHistoryItemAdapter adapter);
}
