package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.widget.ListView;

/**
 * The list of an advanced control's rows: each row shows its own controls, whose buttons act on
 * that row.
 */
public class SAdvancedListView extends ListView {
    private final String controlId;

    public SAdvancedListView(Context context, String controlId) {
        super(context);
        this.controlId = controlId;
    }

    /**
     * The advanced control whose rows the list shows.
     */
    public String getControlId() {
        return controlId;
    }
}
