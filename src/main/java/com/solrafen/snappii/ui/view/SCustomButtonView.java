/*
 * Builds a button from a config control that shows either themed text or an icon loaded from a
 * URL. The choice depends on the control type. The constructor runs init, which picks the frame,
 * id, button type and theme, and then applyTheme, which styles text buttons only. setValue puts
 * the value's text or image path on screen and then recomputes the enabled state from the login
 * state in checkEnable. Enabled state, alpha and visibility are copied onto an optional linked
 * label, and touches on that label are sent to the button. Clicks pass a time-based throttle
 * before they reach the SButtonListener.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.LoginButton;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.config.controls.RemoveAccountButton;
import com.solrafen.snappii.config.controls.SignupButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.ButtonTheme;
import com.solrafen.snappii.interfaces.HasLinkedLabel;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.drawable.CustomStateListDrawable;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SImageValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Implements the SView contract directly. The generic CONTROL lets subclasses read their own
 * control type through getControl without casting.
 */
public class SCustomButtonView<T extends SImageValue, CONTROL extends Control> extends Button implements View.OnClickListener, HasLinkedLabel, SClickable, SView<T> {

    /**
     * Only a control of type BUTTON_TEXT gives TEXT_BUTTON. Every other control type is treated as
     * an image button.
     */
    public enum ButtonType {
        TEXT_BUTTON,
        IMAGE_BUTTON
    }

    protected ButtonType buttonType;

    private ButtonTheme theme;
    protected T value;

    private CONTROL control;

    private SnappiiFrame frame;
    private String controlId;
    private SView linkedLabel;

    private SButtonListener listener;

    /**
     * Holds the time in milliseconds of the last accepted click and is zero before the first one.
     * onClick passes it to Utils.canPreformSecondClick.
     */
    private long mLastClickTime = 0;

    public SCustomButtonView(Context context, CONTROL control) {
        super(context);
        this.control = control;
        // init must run first, because applyTheme reads the buttonType and theme that init sets.
        init();
        applyTheme();
    }

    protected void init() {
        setFrame(control.getFrame());
        setControlId(control.getControlId());

        // The button fills its parent. SCustomButtonViewProgressWrapper replaces these with
        // FrameLayout params when it wraps the button.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ControlType controlType = control.getControlType();
        if (ControlType.BUTTON_TEXT.equals(controlType)) {
            buttonType = ButtonType.TEXT_BUTTON;
        } else {
            buttonType = ButtonType.IMAGE_BUTTON;
        }

        // Only text buttons use the control's own theme. Image buttons always take the app-wide
        // button theme, even when the control carries one.
        if (ButtonType.TEXT_BUTTON.equals(buttonType) && control.getTheme() != null) {
            theme = control.getTheme();
        } else {
            theme = SnappiiApplication.getAppTheme().getButtonTheme();
        }

        ViewUtils.clearStateListAnimator(this);

        // These are the defaults. setText later switches single-line mode on or off to match the
        // number of lines in the text.
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);

        setClickable(true);
        // The button listens to its own clicks. SCustomButtonViewProgressWrapper replaces this
        // listener with itself.
        setOnClickListener(this);

    }

    /**
     * Image buttons skip all of this styling. Their background is set only after the icon loads,
     * in setIconImageButton.
     */
    private void applyTheme() {
        if (!ButtonType.IMAGE_BUTTON.equals(buttonType)) {
            setFocusable(false);

            int paddingHorizontal = getTheme().getTextPaddingHorizontal();
            int paddingVertical = getTheme().getTextPaddingVertical();
            setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            setTextColor(getTheme().getTextColor());
            ViewUtils.setBackgroundDrawable(this, getTheme().getBackgroundDrawable());
            initFont();
        }
    }

    public CONTROL getControl() {
        return control;
    }

    private void initFont() {
        // The size in pixels is (initTextSize - 2) * scale. For example, an initTextSize of 16 and
        // a scale of 1.5 give 21 px.
        double sizeForCurrentOrientation = (double) (SnappiiApplication.getConfig().getInitTextSize() - 2.0f) * SnappiiApplication.getConfig().getScale();
        setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (sizeForCurrentOrientation));
        String customFontName = control.getCustomFontName();
        // The font comes from the control first and the app's global font second. "Verdana" is
        // passed to getTypeFaceOneOf as the alternative name.
        if (customFontName == null) {
            customFontName = SnappiiApplication.getAppTheme().getGlobalFont();
        }
        Typeface typeface = StylingUtils.getTypeFaceOneOf(customFontName, "Verdana");
        setTypeface(typeface);
    }

    public void checkEnable() {
        // Starting from the current state lets buttons that are not login-related keep their state
        // unchanged.
        boolean enable = isEnabled();
        // Looks up the control by the value's control id, not this view's controlId, so value must
        // already be set. Other buttons keep their state; the login-state buttons follow whether a
        // user is logged in, so a logout enables the login button again.
        Control button = SnappiiApplication.getConfig().getControlById(value.getControlId());
        if (button instanceof LoginButton || button instanceof SignupButton || button instanceof LoginControl) {
            UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
            // The user is compared by reference, so login buttons are enabled only while the user
            // info is exactly the EMPTY_USER instance.
            enable = userInfo == UserLoginInfo.EMPTY_USER;
        }
        if (button instanceof LogoutButton || button instanceof RemoveAccountButton) {
            UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
            enable = userInfo != UserLoginInfo.EMPTY_USER;
        }
        // Goes through the overridden setEnabled, which does nothing when the state is already the
        // same.
        setEnabled(enable);

    }


    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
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
    public T getValue() {
        return value;
    }

    @Override
    public void setValue(T value) {
        // value must not be null. For image buttons its path must also be non-null, because
        // isEmpty is called on it.
        this.value = value;
        switch (buttonType) {
            case TEXT_BUTTON:
                setText(value.getTextValue());
                break;
            case IMAGE_BUTTON:
                // An empty path leaves the current icon background as it is.
                if (!value.getPath().isEmpty()) {
                    setIcon(value.getPath());
                }
                break;
        }
        // The enabled state is recomputed after every value change, because checkEnable reads this
        // value's control id.
        checkEnable();
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // do nothing
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The guard makes repeated calls with the same state no-ops, so the alpha and the linked
        // label are touched only on a real change.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            // A disabled button is dimmed to about 27% opacity, and the linked label gets the same
            // alpha.
            final float alpha = enabled ? 1.f : 0.27450982f;
            setAlpha(alpha);
            // Clickability follows the enabled state, so a disabled button does not take clicks.
            setClickable(enabled);
            // The linked label is cast to View, so it must be an SView that is also an Android
            // View.
            if (linkedLabel != null) {
                linkedLabel.setViewEnabled(enabled);
                ((View) linkedLabel).setAlpha(alpha);
            }
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisibility(int visibility) {
        // Visibility is mirrored to the linked label. This also covers calls that go directly to
        // setVisibility, such as those from the progress wrapper.
        super.setVisibility(visibility);
        if (linkedLabel != null) {
            ((View) linkedLabel).setVisibility(visibility);
        }
    }

    @Override
    public void onClick(View v) {
        // mLastClickTime is updated only for accepted clicks, so rejected taps do not extend the
        // throttle window.
        if (Utils.canPreformSecondClick(mLastClickTime)) {
            // mis-clicking prevention
            mLastClickTime = System.currentTimeMillis();
            if (listener != null) {
                listener.onSButtonClick(this);
            }
        }
    }

    /**
     * Returns one plus the number of "\n" characters. For example, "a\nb\n" gives 3, and null or
     * empty text gives 1.
     */
    private int linesInText(String text) {
        int result = 1;
        if (StringUtils.isNotEmpty(text)) {
            result += StringUtils.countMatches(text, "\n");
        }
        return result;
    }

    /**
     * text must not be null, because replace is called on it.
     */
    public void setText(String text) {
        int linesInText = linesInText(text);
        // One line keeps single-line ellipsizing. More lines turn it off and fix the line count,
        // so "a\nb" shows exactly 2 lines.
        setSingleLine(linesInText == 1);
        setLines(linesInText);
        // Each "\n" is replaced with the system line separator before the text is shown.
        super.setText(text.replace("\n", System.getProperty("line.separator")));
    }

    protected void setIcon(String imageUrl) {
        // The target size is the frame's width and height truncated to int, so the frame must
        // already be set, as init does.
        ImageSize targetSize = new ImageSize((int) getFrame().getWidth(), (int) getFrame().getHeight());
        // NonViewAware keeps the loader from binding to this view, so the loaded image is applied
        // only in onLoadingComplete.
        ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.FIT_INSIDE);
        ImageLoader.getInstance().displayImage(imageUrl, imageAware,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Logs the most specific detail available: the cause first, then the fail
                        // type, then just the URI.
                        if (failReason != null && failReason.getCause() != null) {
                            Timber.e(failReason.getCause());
                        } else if (failReason != null && failReason.getType() != null) {
                            Timber.e("Fail type: " + failReason.getType().toString());
                        } else {
                            Timber.e("load image failed: " + imageUri);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The loaded bitmap becomes the button's background through
                        // setIconImageButton, not a compound drawable.
                        Drawable drawImage = new BitmapDrawable(getContext().getResources(), loadedImage);
                        setIconImageButton(drawImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        Timber.e("Loading of image " + imageUri + " cancelled " + getControlId());
                    }
                }
        );
    }

    private void setIconImageButton(Drawable normalIcon) {
        int pressColor = getTheme().getPressColor();
        CustomStateListDrawable iconSelector = new CustomStateListDrawable(PorterDuff.Mode.MULTIPLY);
        // A press color of -1 counts as unset and is replaced by a fixed default color.
        iconSelector.setPressColor(pressColor == -1 ? 0xFFFFBB00 : pressColor);
        // Both the pressed and default states use the same image, so any pressed look comes from
        // the press color and MULTIPLY mode given to CustomStateListDrawable.
        iconSelector.addState(new int[]{android.R.attr.state_pressed}, normalIcon);
        iconSelector.addState(StateSet.WILD_CARD, normalIcon);
        ViewUtils.setBackgroundDrawable(this, iconSelector);
    }

    public ButtonType getButtonType() {
        return buttonType;
    }

    public ButtonTheme getTheme() {
        return theme;
    }

    /**
     * Only stores the theme. applyTheme runs only in the constructor, so a later setTheme does not
     * restyle text that is already shown, although the press color of an icon loaded later does
     * use it.
     */
    public void setTheme(ButtonTheme theme) {
        this.theme = theme;
    }

    public SButtonListener getSButtonClickListener() {
        return listener;
    }

    @Override
    public void setSButtonClickListener(SButtonListener sButtonClickListener) {
        this.listener = sButtonClickListener;
    }

    public SView getLinkedLabel() {
        return linkedLabel;
    }

    @Override
    public void setLinkedLabel(SView linkedLabel) {
        this.linkedLabel = linkedLabel;
        if (this.linkedLabel != null) {
            ((View) this.linkedLabel).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return SCustomButtonView.this.dispatchTouchEvent(event);
                }
            });
        }
        switch (buttonType) {
            case TEXT_BUTTON:
                // Text buttons hide the label but keep its layout space, because INVISIBLE is used
                // rather than GONE.
                if (linkedLabel != null) {
                    ((View) linkedLabel).setVisibility(View.INVISIBLE);
                }
                break;
            case IMAGE_BUTTON:
                // Image buttons keep the label showing, with its enabled state, visibility and
                // alpha matched to the button's current state.
                if (linkedLabel != null) {
                    boolean enabled = isEnabled();
                    linkedLabel.setViewEnabled(enabled);
                    final float alpha = enabled ? 1.f : 0.27450982f;
                    ((View) linkedLabel).setVisibility(getVisibility());
                    ((View) linkedLabel).setAlpha(alpha);
                }
                break;
        }
    }

}
