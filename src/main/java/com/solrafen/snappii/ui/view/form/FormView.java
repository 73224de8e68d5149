package com.solrafen.snappii.ui.view.form;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.util.List;

/**
 * One page of a form on screen: each control of the page as its view, placed by its frame. The
 * frames are in the config's points on a canvas Config.getScreenWidth() wide, scaled to the view's
 * width. What the user enters is kept in the form's SFormValue.
 */
public class FormView extends ViewGroup {
    private final Control form;
    private final SFormValue formValue;
    private final int pageIndex;
    private final ControlValueFormulasManager formulas;

    public FormView(Context context, Control form, SFormValue formValue, int pageIndex) {
        super(context);
        this.form = form;
        this.formValue = formValue;
        this.pageIndex = pageIndex;
        List<Control> controls = getPageControls();
        if (controls != null) {
            for (Control control : controls) {
                View view = createControlView(control);
                if (view != null && control.getFrame() != null) {
                    addView(view, new FrameParams(control.getControlId(), control.getFrame()));
                }
            }
        }
        // the form's formulas, over all its pages' controls, read a value of each control;
        // results show in this page's views
        if (form.getControls() != null) {
            for (Control control : form.getControls()) {
                if (formValue.getValueByControlId(control.getControlId()) == null) {
                    formValue.addControlValue(SValueFactory.createControlValue(control, formValue.getDatasourceItem()));
                }
            }
        }
        formulas = new ControlValueFormulasManager(form.getControls(), formValue);
        FormulaResults results = new FormulaResults();
        formulas.setListeners(results, null, null, results, results, null);
        formulas.recalculateAll();
    }

    /**
     * The controls of the page shown: the form's pages', or the form's own when it has no pages.
     */
    private List<Control> getPageControls() {
        List<SnappiiPage> pages = form.getPages();
        if (pages != null && pageIndex < pages.size()) {
            return pages.get(pageIndex).getControls();
        }
        return form.getControls();
    }

    /**
     * The view of one control; null for a kind of control that the form doesn't show.
     */
    protected View createControlView(Control control) {
        if (control instanceof Label) {
            TextView label = new TextView(getContext());
            label.setText(((Label) control).getText());
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            label.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
            return label;
        }
        if (control instanceof TextInput) {
            return createTextInput((TextInput) control);
        }
        if (control instanceof CalculatedField) {
            TextView field = new TextView(getContext());
            SValue value = formValue.getValueByControlId(control.getControlId());
            field.setText(value != null ? value.getTextValue() : null);
            field.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
            return field;
        }
        return null;
    }

    private View createTextInput(TextInput input) {
        SEditTextView view = new SEditTextView(getContext(), input.getInputThemeName());
        view.setControlId(input.getControlId());
        view.setFrame(input.getFrame());
        SValue value = formValue.getValueByControlId(input.getControlId());
        if (value != null) {
            view.setText(value.getTextValue());
        }
        view.setOnTextChangedListener(new SEditTextView.OnTextChangedListener() {
            @Override
            public void onTextChanged(SEditTextView view, String text) {
                setValue(view.getControlId(), text);
            }
        });
        return view;
    }

    /**
     * Keeps the text as the control's value in the form's value.
     */
    private void setValue(String controlId, String text) {
        SValue value = formValue.getValueByControlId(controlId);
        if (value == null) {
            value = new SValue();
            value.setControlId(controlId);
            formValue.addControlValue(value);
        }
        value.setTextValue(text);
        value.setEmpty(text.isEmpty());
        if (formulas != null) {
            formulas.valueUpdated(controlId);
        }
    }

    private View findControlView(String controlId) {
        for (int i = 0; i < getChildCount(); i++) {
            if (((FrameParams) getChildAt(i).getLayoutParams()).controlId.equals(controlId)) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Shows what the formulas compute: a calculated value in the form's value and its view (then
     * recalculates what reads it, when it changed), whether a control is enabled and shown.
     */
    private class FormulaResults implements ControlValueFormulasManager.OnValueRecalculatedListener,
            ControlValueFormulasManager.OnEnableRecalculatedListener, ControlValueFormulasManager.OnShowRecalculatedListener {
        @Override
        public void valueRecalculated(String controlId, SValue value) {
            SValue old = formValue.getValueByControlId(controlId);
            value.setEmpty(value.getTextValue() == null || value.getTextValue().isEmpty());
            formValue.addControlValue(value);
            View view = findControlView(controlId);
            if (view instanceof TextView) {
                ((TextView) view).setText(value.getTextValue());
            }
            if (old == null || !String.valueOf(old.getTextValue()).equals(String.valueOf(value.getTextValue()))) {
                formulas.valueUpdated(controlId);
            }
        }

        @Override
        public void enableRecalculated(String controlId, boolean enabled) {
            View view = findControlView(controlId);
            if (view != null) {
                view.setEnabled(enabled);
            }
        }

        @Override
        public void showRecalculated(String controlId, boolean visible) {
            View view = findControlView(controlId);
            if (view != null) {
                view.setVisibility(visible ? VISIBLE : GONE);
            }
        }
    }

    /**
     * The id of the form whose controls this view shows.
     */
    public String getParentControlId() {
        return form.getControlId();
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    /**
     * Hands the results that other apps' activities gave for the page's controls to their views.
     */
    public void sendActivityResults() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof WaitActivityResult) {
                String controlId = ((FrameParams) child.getLayoutParams()).controlId;
                for (SBundle bundle : ActivityResultBus.getInstance().takeResults(controlId)) {
                    ((WaitActivityResult) child).onActivityResult(bundle);
                }
            }
        }
    }

    /**
     * The config's points in pixels of this view.
     */
    private float getScale(int width) {
        Config config = SnappiiApplication.getConfig();
        return (float) width / config.getScreenWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float scale = getScale(width);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            SnappiiFrame frame = ((FrameParams) child.getLayoutParams()).frame;
            child.measure(MeasureSpec.makeMeasureSpec(Math.round((float) frame.getWidth() * scale), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round((float) frame.getHeight() * scale), MeasureSpec.EXACTLY));
            height = Math.max(height, Math.round((float) (frame.getY() + frame.getHeight()) * scale));
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float scale = getScale(r - l);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            SnappiiFrame frame = ((FrameParams) child.getLayoutParams()).frame;
            int left = Math.round((float) frame.getX() * scale);
            int top = Math.round((float) frame.getY() * scale);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    /**
     * Where a control's view sits: its frame.
     */
    private static class FrameParams extends LayoutParams {
        final String controlId;
        final SnappiiFrame frame;

        FrameParams(String controlId, SnappiiFrame frame) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.controlId = controlId;
            this.frame = frame;
        }
    }
}
