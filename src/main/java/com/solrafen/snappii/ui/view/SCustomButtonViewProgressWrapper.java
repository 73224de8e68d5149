/*
 * Wraps an SCustomButtonView in a FrameLayout with an indeterminate progress bar centered over it,
 * and forwards most SView calls to the wrapped button. It takes over the button's click listener,
 * so click listeners receive the wrapper rather than the inner button. setLoadingIndicator swaps
 * the button for the spinner. While loading, visibility requests are stored in
 * isVisibleStateInLoading and applied to the spinner, then applied to the button when loading
 * ends. init also looks up the control named by the linked control id.
 */
package com.solrafen.snappii.ui.view;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.ButtonTheme;
import com.solrafen.snappii.interfaces.HasLinkedLabel;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.values.SImageValue;

import org.apache.commons.lang3.StringUtils;

public class SCustomButtonViewProgressWrapper<VALUE extends SImageValue, CONTROL extends Control> extends FrameLayout implements View.OnClickListener, HasLinkedLabel, SClickable, SView<VALUE>{

    /**
     * Stays null when the control's linked control id is blank.
     */
    private Control linkedControl;
    private SButtonListener sButtonClickListener;
    /**
     * Only meaningful while isLoading is true. It holds the visibility the button should get once
     * loading ends.
     */
    private boolean isVisibleStateInLoading;
    private boolean isLoading = false;
    private SCustomButtonView<VALUE, CONTROL> sCustomButtonView;
    private ProgressBar progressBar;

    public SCustomButtonViewProgressWrapper(SCustomButtonView<VALUE, CONTROL> sCustomButtonView) {
        super(sCustomButtonView.getContext());
        this.sCustomButtonView = sCustomButtonView;
        init();
    }

    protected void init() {
        // Replaces the listener the button set on itself, so clicks reach this wrapper's onClick
        // and the button's own click throttle does not run.
        sCustomButtonView.setOnClickListener(this);
        LayoutParams customButtonViewLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        sCustomButtonView.setLayoutParams(customButtonViewLp);
        addView(sCustomButtonView);

        progressBar = new ProgressBar(getContext());
        LayoutParams progressBarLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressBarLp.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressBarLp);
        // The spinner is hidden until setLoadingIndicator(true) is called.
        progressBar.setVisibility(GONE);
        progressBar.setIndeterminate(true);
        addView(progressBar);

        // getControl reads through sCustomButtonView, which the constructor assigns before calling
        // init.
        String linkedControlId = getControl().getLinkedControlId();
        if (StringUtils.isNotBlank(linkedControlId)) {
            linkedControl = SnappiiApplication.getConfig().getControlById(linkedControlId);
        }
    }

    @Override
    public SnappiiFrame getFrame() {
        return sCustomButtonView.getFrame();
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        sCustomButtonView.setFrame(frame);
    }

    @Override
    public boolean isVisible() {
        // While loading, the real button is GONE, so the stored visibility is reported instead.
        return isLoading ? isVisibleStateInLoading : sCustomButtonView.isVisible();
    }

    @Override
    public VALUE getValue() {
        return sCustomButtonView.getValue();
    }

    @Override
    public void setValue(VALUE value) {
        sCustomButtonView.setValue(value);
    }

    @Override
    public String getControlId() {
        // The id always comes from the wrapped control, which is why setControlId ignores its
        // argument.
        return sCustomButtonView.getControl().getControlId();
    }

    @Override
    public void setControlId(String controlId) {
        // do nothing
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // do nothing
    }

    @Override
    public boolean isViewEnabled() {
        return sCustomButtonView.isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        sCustomButtonView.setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        // While loading, only the spinner is shown or hidden, and the button stays GONE until
        // loading ends.
        if (isLoading) {
            isVisibleStateInLoading = isVisible;
            progressBar.setVisibility(isVisible? View.VISIBLE : View.GONE);
        } else {
            sCustomButtonView.setVisible(isVisible);
        }
    }

    public void setLoadingIndicator(boolean active) {
        // Nothing happens when the state does not change, so the saved visibility is not
        // overwritten by a repeated true.
        if (isLoading != active){
            boolean isVisibleRealView;
            boolean isVisibleProgressBar;
            if (active) {
                // isVisible is called before isLoading changes, so it reads the button's real
                // visibility. For example, if a visible button starts loading, the button becomes
                // GONE and the spinner VISIBLE. A later setVisible(false) hides the spinner, and
                // ending loading leaves the button GONE.
                isVisibleStateInLoading = isVisible();
                isVisibleRealView = false;
                isVisibleProgressBar = isVisibleStateInLoading;
            } else {
                isVisibleRealView = isVisibleStateInLoading;
                isVisibleProgressBar = false;
            }
            isLoading = active;
            // The button's overridden setVisibility also applies the same visibility to its linked
            // label.
            sCustomButtonView.setVisibility(isVisibleRealView ? View.VISIBLE : View.GONE);
            progressBar.setVisibility(isVisibleProgressBar? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setLinkedLabel(SView linkedLabel) {
        sCustomButtonView.setLinkedLabel(linkedLabel);
    }

    @Override
    public void setSButtonClickListener(SButtonListener sButtonClickListener) {
        this.sButtonClickListener = sButtonClickListener;
    }

    @Override
    public void onClick(View v) {
        if (sButtonClickListener != null) {
            // Passes the wrapper, not the inner button, to the listener.
            sButtonClickListener.onSButtonClick(this);
        }
    }

    protected CONTROL getControl() {
        return sCustomButtonView.getControl();
    }

    protected Control getLinkedControl() {
        return linkedControl;
    }

    protected SView getLinkedLabel() {
        return sCustomButtonView.getLinkedLabel();
    }

    protected ButtonTheme getTheme() {
        return sCustomButtonView.getTheme();
    }

}
