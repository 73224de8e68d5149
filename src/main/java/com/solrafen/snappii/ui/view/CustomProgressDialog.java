/*
 * Builds its own layout in code, a vertical box padded on every side with a text label above a
 * horizontal progress bar, and is made only through show, which sets the label and the bar's mode
 * before showing it. The dialog cannot be cancelled, so whoever shows it must dismiss it.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog that tells what is going on: a label over a bar that either runs without end
 * (intermediate) or shows a percentage done.
 */
public class CustomProgressDialog extends Dialog {
    private final TextView label;
    private final ProgressBar progressBar;

    private CustomProgressDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp turned into pixels by the screen density; a density of 2 gives 32 px.
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        label = new TextView(activity);
        label.setId(android.R.id.message);
        // The horizontal style draws a filling bar, not a spinner, so the progress set later is
        // visible.
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(android.R.id.progress);
        // A maximum of 100 lets the value given to setProgressPercentage read directly as a
        // percentage.
        progressBar.setMax(100);
        layout.addView(label);
        layout.addView(progressBar);
        setContentView(layout);
        // The back key and touches outside do not close the dialog.
        setCancelable(false);
    }

    public static CustomProgressDialog show(Activity activity, String label, boolean intermediate) {
        CustomProgressDialog dialog = new CustomProgressDialog(activity);
        dialog.setLabel(label);
        dialog.setIntermediate(intermediate);
        dialog.show();
        return dialog;
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    /**
     * True runs the bar without end; false shows the percentage done, from 0.
     */
    public void setIntermediate(boolean intermediate) {
        progressBar.setIndeterminate(intermediate);
        if (!intermediate) {
            // Going back to a percentage starts the bar empty, not at the value from an earlier
            // run.
            progressBar.setProgress(0);
        }
    }

    public void setProgressPercentage(int percentage) {
        progressBar.setProgress(percentage);
    }
}
