/*
 * Replaces CompositeListener's run-all behaviour with a choice: execute shows the added actions in
 * a list and runs only the one picked. Each action's label comes from getName, which checks the
 * action's type.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.List;

/**
 * Offers the actions added to the user, by name, and runs the one picked; a single action runs at
 * once, without asking.
 */
public class ChooseActionListener extends CompositeListener {

    private final Context context;

    public ChooseActionListener(Context context) {
        this.context = context;
    }

    @Override
    public void execute() {
        // Kept final for the callback, where the tapped index is a position in this same list.
        final List<Executor> actions = getListeners();
        if (actions.isEmpty()) {
            return;
        }
        if (actions.size() == 1) {
            actions.get(0).execute();
            return;
        }
        // The names are built in list order, so index which in the dialog matches
        // actions.get(which).
        String[] names = new String[actions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = getName(actions.get(i));
        }
        ViewUtils.showOptions(context, names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                actions.get(which).execute();
            }
        });
    }

    /**
     * The name that the user sees for an action.
     */
    private static String getName(Executor action) {
        if (action instanceof TakePhotoListener) {
            return Utils.getLocalString("takePhotoButton", "Take Photo");
        }
        if (action instanceof ChooseFromLibraryListener) {
            return Utils.getLocalString("chooseFromLibraryButton", "Choose from Library");
        }
        if (action instanceof DrawListener) {
            return Utils.getLocalString("drawButton", "Draw");
        }
        if (action instanceof ClearListener) {
            return Utils.getLocalString("clearButton", "Clear");
        }
        // Any other kind of action is shown by its toString.
        return action.toString();
    }
}
