package com.solrafen.snappii.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers for the control views.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * Drops the platform's press animation (the raise and shadow of a material button), so the
     * view shows only its own state drawables.
     */
    public static void clearStateListAnimator(View view) {
        view.setStateListAnimator(null);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * A hidden view takes no room (GONE).
     */
    public static void setVisible(View view, boolean isVisible) {
        view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * A list of the options that the user may cancel; a pick runs onPick with the option's index.
     */
    public static void showOptions(Context context, String[] options, DialogInterface.OnClickListener onPick) {
        new AlertDialog.Builder(context)
                .setItems(options, onPick)
                .setCancelable(true)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Whether this runs on the main thread, the one that may touch views.
     */
    public static boolean isInUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * The shown views of the type in the tree under root (root too), parents before their
     * children.
     */
    public static <T> List<T> findShownViews(View root, Class<T> type) {
        List<T> views = new ArrayList<>();
        if (root != null && root.isShown()) {
            if (type.isInstance(root)) {
                views.add(type.cast(root));
            }
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    views.addAll(findShownViews(((ViewGroup) root).getChildAt(i), type));
                }
            }
        }
        return views;
    }
}
