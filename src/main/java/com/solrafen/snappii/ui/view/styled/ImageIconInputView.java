package com.solrafen.snappii.ui.view.styled;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.snappii.project_database.R;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.InputTheme;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

/**
 * An input that takes a file from another app, drawn in the input theme: an icon in its middle
 * that tells the kind of input and whether it holds a value, or the image of the value (a photo,
 * a document's first page) in its place. A tap goes to onClickInternal.
 */
public abstract class ImageIconInputView<T extends SValue> extends FrameLayout
        implements SView<T>, SClickable, SCanBeChanged, View.OnClickListener {
    private static final int[] STATE_VIEW_ENABLED = {R.attr.state_view_enabled};
    private static final int[] STATE_REQUIRED = {R.attr.state_required};

    protected SButtonListener sButtonClickListener;
    private final ImageView iconView;
    private final ImageView imageView;
    private String controlId;
    private SnappiiFrame frame;
    private T value;
    private boolean required;
    private boolean viewEnabled = true;
    private int iconResourceId;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;

    public ImageIconInputView(Context context) {
        super(context);
        setBackground(InputTheme.getDefaultInputTheme().getBackgroundDrawable(getResources().getDisplayMetrics().density));
        imageView = new ImageView(context);
        imageView.setVisibility(GONE);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setOnClickListener(this);
        refreshDrawableState();
    }

    /**
     * Adds the app's states, which the input theme's background draws: enabled by the app's rules,
     * and required.
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 2);
        if (viewEnabled) {
            mergeDrawableStates(state, STATE_VIEW_ENABLED);
        }
        if (required) {
            mergeDrawableStates(state, STATE_REQUIRED);
        }
        return state;
    }

    @Override
    public void onClick(View v) {
        if (viewEnabled) {
            onClickInternal(v);
        }
    }

    /**
     * Hands the tap to the view's click listener.
     */
    protected void onClickInternal(View v) {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
        refreshDrawableState();
    }

    @Override
    public boolean isViewEnabled() {
        return viewEnabled;
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        viewEnabled = isEnabled;
        refreshDrawableState();
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    public SViewListener getSViewListener() {
        return sViewListener;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    @Override
    public void setSButtonClickListener(SButtonListener listener) {
        sButtonClickListener = listener;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        userInputListener = listener;
    }

    /**
     * Tells the input listener that the user gave the control a value.
     */
    protected void notifyUserInputListener() {
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    /**
     * How the value's image fits the input.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    /**
     * The icon to show; it shows on the next refreshIcon.
     */
    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public void refreshIcon() {
        iconView.setImageResource(iconResourceId);
    }

    /**
     * Shows the image file at the path in place of the icon; the icon stays when the file is no
     * image.
     */
    public void showImage(String path) {
        Bitmap image = BitmapFactory.decodeFile(path);
        if (image == null) {
            hideImage();
            return;
        }
        imageView.setImageBitmap(image);
        imageView.setVisibility(VISIBLE);
        iconView.setVisibility(GONE);
    }

    /**
     * Keeps the value and, while it holds one, shows the image at imagePath in place of the icon;
     * tells the view's listener.
     */
    protected void setValueWithImage(T value, String imagePath) {
        this.value = value;
        if (value != null && !value.isEmpty() && imagePath != null) {
            showImage(imagePath);
        } else {
            hideImage();
        }
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }
    }

    public void hideImage() {
        imageView.setImageDrawable(null);
        imageView.setVisibility(GONE);
        iconView.setVisibility(VISIBLE);
    }
}
