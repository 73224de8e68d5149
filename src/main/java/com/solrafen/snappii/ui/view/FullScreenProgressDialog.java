/*
 * Covers the screen with a half-dark layer and a centered spinner. The back key can't close it.
 * show builds the dialog and shows it at once, and the caller keeps the returned dialog to dismiss
 * when the work ends.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinner over the whole screen that keeps the user from touching it while work goes on.
 */
public class FullScreenProgressDialog extends Dialog {

    private FullScreenProgressDialog(Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout layout = new FrameLayout(activity);
        // Alpha 0x80 out of 0xFF makes the black about half see-through, so the screen under it
        // still shows.
        layout.setBackgroundDrawable(new ColorDrawable(Color.argb(0x80, 0, 0, 0)));
        layout.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);
        // Without this the back key would cancel the dialog while work runs; only dismiss ends it.
        setCancelable(false);
    }

    public static FullScreenProgressDialog show(Activity activity) {
        FullScreenProgressDialog dialog = new FullScreenProgressDialog(activity);
        dialog.show();
        return dialog;
    }
}
