package com.solrafen.snappii.ui.view.customListDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A dialog of a list to choose from, with a button above the list that clears the choice. The
 * caller gives the list its adapter and the buttons their actions.
 */
public class CustomListDialog extends AlertDialog {
    private final ListView listView;
    private final Button clearButton;

    public CustomListDialog(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        clearButton = new Button(context);
        content.addView(clearButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new ListView(context);
        content.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setView(content);
    }

    /**
     * The list of choices.
     */
    @Override
    public ListView getListView() {
        return listView;
    }

    public Button getClearButton() {
        return clearButton;
    }
}
