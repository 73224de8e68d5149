package com.solrafen.snappii.ui.view.form;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.snappii.project_database.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AddToCartButton;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.ClearButton;
import com.solrafen.snappii.config.controls.ContainerControl;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ForgotPasswordButton;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.PDFButton;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.LoginButton;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.NavigationButton;
import com.solrafen.snappii.config.controls.ReminderButton;
import com.solrafen.snappii.config.controls.RemoveAccountButton;
import com.solrafen.snappii.config.controls.ResetButton;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.SignupButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.SubmitButton;
import com.solrafen.snappii.config.controls.SubscriptionButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.dynamic.AdvancedMapLocationList;
import com.solrafen.snappii.config.controls.dynamic.BaseDynamicUniversalForm;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.HasLinkedLabel;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SPDFButtonView;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SCustomButtonViewProgressWrapper;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.SLabelView;
import com.solrafen.snappii.ui.view.SMultiChoiceView;
import com.solrafen.snappii.ui.view.STableInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.pdf.PdfFormOverlays;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.utils.LazyViewsProcessor;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SPdfButtonValue;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.STableValueBase;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import org.apache.commons.lang3.StringUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a form on screen: each control of the page as its view, placed by its frame. The
 * frames are in the config's points on a canvas Config.getScreenWidth() wide, scaled to the view's
 * width. What the user enters is kept in the form's SFormValue.
 */
public class FormView extends ViewGroup implements SButtonListener {
    private final Control form;
    private final SFormValue formValue;
    private final int pageIndex;
    private final ControlValueFormulasManager formulas;
    private final PdfFormOverlays pdfOverlays;
    /**
     * An input's changes go to the form's value, to the formulas and to the PDF's overlays.
     */
    private final SViewListener valueListener = new SViewListener() {
        @Override
        public boolean wantReceive() {
            return true;
        }

        @Override
        public void onValueChanged(SView view) {
            formValue.addControlValue(view.getValue());
            if (formulas != null) {
                formulas.valueUpdated(view.getControlId());
            }
            syncPdfOverlays();
        }
    };

    public FormView(Context context, Control form, SFormValue formValue, int pageIndex) {
        super(context);
        this.form = form;
        this.formValue = formValue;
        this.pageIndex = pageIndex;
        // the form's formulas, over all its pages' controls, read a value of each control (the
        // row's, for a form that shows one); the views show them and results show in this page's
        List<Control> formControls = getFormControls();
        List<Control> starting = DefaultValueFormulasManager.getControlsWithoutValues(formControls, formValue.getValues());
        for (Control control : formControls) {
            if (formValue.getValueByControlId(control.getControlId()) == null) {
                formValue.addControlValue(SValueFactory.createControlValue(control, formValue.getDatasourceItem()));
            }
        }
        // the inputs that start without a value get their default values
        DefaultValueFormulasManager.putDefaultValues(starting, formValue);
        List<Control> controls = getPageControls();
        if (controls != null && form instanceof BaseDynamicUniversalForm && ((UniversalForm) form).isShowSubmitButton()) {
            controls = withSaveButton((UniversalForm) form, controls);
        }
        if (controls != null) {
            for (Control control : controls) {
                View view = createControlView(control);
                if (view != null && control.getFrame() != null) {
                    addView(view, new FrameParams(control.getControlId(), control.getFrame()));
                    // a tap on the view runs its action, which onSButtonClick gets
                    if (view instanceof SClickable) {
                        ((SClickable) view).setSButtonClickListener(this);
                    }
                }
            }
        }
        formulas = new ControlValueFormulasManager(formControls, formValue);
        // the filters' values are kept under the key of the form's window
        formulas.setKey(formValue.getKey());
        FormulaResults results = new FormulaResults();
        formulas.setListeners(results, null, null, results, results, results);
        linkLabels(controls);
        pdfOverlays = new PdfFormOverlays(PdfFormControl.getPdfControl(form), pageIndex, this);
        // the values that lazy views get later join the form's value, and the formulas then
        // calculate with them
        List<SView> views = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof SView) {
                views.add((SView) getChildAt(i));
            }
        }
        LazyViewsProcessor.process(views, formValue, new Runnable() {
            @Override
            public void run() {
                formulas.recalculateAll();
            }
        });
    }

    /**
     * All the form's controls: its own, or its pages' in order for a form that gives them by page
     * only (as the forms that the app builds do).
     */
    private List<Control> getFormControls() {
        List<Control> all = new ArrayList<>();
        if (form.getControls() != null) {
            all.addAll(form.getControls());
        } else if (form.getPages() != null) {
            for (SnappiiPage page : form.getPages()) {
                if (page.getControls() != null) {
                    all.addAll(page.getControls());
                }
            }
        }
        return all;
    }

    /**
     * A button's caption (the label that its linkedControlId names) is shown, hidden and enabled
     * with the button.
     */
    private void linkLabels(List<Control> controls) {
        if (controls != null) {
            for (Control control : controls) {
                View view = findControlView(control.getControlId());
                View label = control.getLinkedControlId() != null ? findControlView(control.getLinkedControlId()) : null;
                if (view instanceof HasLinkedLabel && label instanceof SView) {
                    ((HasLinkedLabel) view).setLinkedLabel((SView) label);
                }
            }
        }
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
     * A form that the app builds (a list's add or update form, a table's row form) has no submit
     * button among its controls: its save button shows under them.
     */
    private static List<Control> withSaveButton(UniversalForm dynamicForm, List<Control> controls) {
        double bottom = 0;
        for (Control control : controls) {
            if (control.getFrame() != null) {
                bottom = Math.max(bottom, control.getFrame().getY() + Math.max(control.getFrame().getHeight(), 35));
            }
        }
        Config config = SnappiiApplication.getConfig();
        SubmitButton save = new SubmitButton();
        save.setControlId(dynamicForm.getControlId() + "-save");
        save.setTitle(StringUtils.defaultIfBlank(dynamicForm.getSubmitButtonLabel(),
                Utils.getLocalString(SnappiiApplication.getContext(), "saveButton", R.string.saveButton)));
        save.setControlType(ControlType.BUTTON_TEXT);
        save.setFrame(new SnappiiFrame(bottom + 10, 10, config.getScreenWidth() - 20, 40));
        config.addControlToControlMap(save);
        List<Control> withSave = new ArrayList<>(controls);
        withSave.add(save);
        return withSave;
    }

    /**
     * The config's plain buttons, the login, sign-up, logout and remove-account buttons, the login
     * controls, and the forms (PDF forms too) that a page opens by a button.
     */
    private static boolean isButton(Control control) {
        return control.getClass() == SnappiiButton.class || control instanceof LoginButton || control instanceof SignupButton
                || control instanceof LogoutButton || control instanceof RemoveAccountButton || control instanceof UniversalForm
                || PdfFormControl.isPdfFormControl(control) || control instanceof LoginControl;
    }

    /**
     * A button with the control's title (an image button: its image, from the app's server for a
     * path there); a form that is submitted without being shown gets the wrapper that shows
     * progress while it is sent.
     */
    private View createButton(Control control) {
        SImageValue value = new SImageValue();
        value.setControlId(control.getControlId());
        value.setTextValue(control.getTitle() != null ? control.getTitle() : "");
        value.setPath(imagePath(control));
        formValue.addControlValue(value);
        SCustomButtonView<SImageValue, Control> button = new SCustomButtonView<>(getContext(), control);
        button.setValue(value);
        if (control instanceof UniversalForm && ((UniversalForm) control).isUseInvisibleFormMode()) {
            return new SCustomButtonViewProgressWrapper<>(button);
        }
        return button;
    }

    /**
     * A button's image: the control's image, from the app's server for a path there; "" for none.
     */
    static String imagePath(Control control) {
        return control.getImageUrl() != null && !control.getImageUrl().isEmpty()
                ? URI.create(SnappiiApplication.getInstance().getProcessorUrl()).resolve(control.getImageUrl()).toString() : "";
    }

    /**
     * The view of one control; null for a kind of control that the form doesn't show.
     */
    protected View createControlView(Control control) {
        // the form's own actions' buttons
        if (control instanceof SubmitButton || control instanceof ClearButton || control instanceof ResetButton
                || control instanceof NavigationButton || control instanceof ForgotPasswordButton || control instanceof SubscriptionButton
                || control instanceof ShareButton || control instanceof ReminderButton || control instanceof CalculateButton
                || control instanceof SelectButton) {
            return createButton(control);
        }
        if (control instanceof AdvancedMapControl) {
            // the map's locations show as their list
            return new SAdvancedListView(getContext(), new AdvancedMapLocationList((AdvancedMapControl) control), formValue.getKey());
        }
        if (control instanceof AdvancedControl) {
            return new SAdvancedListView(getContext(), (AdvancedControl) control, formValue.getKey());
        }
        if (control instanceof ContainerControl) {
            return new ContainerView(getContext(), (ContainerControl) control, formValue);
        }
        if (control instanceof TableInput || control instanceof TableSelectionControl) {
            STableInputView table = new STableInputView(getContext(), control);
            SValue rows = formValue.getValueByControlId(control.getControlId());
            if (rows instanceof STableValueBase) {
                table.setValue((STableValueBase) rows);
            }
            return table;
        }
        View deviceButton = DeviceButtons.createView(getContext(), control, formValue);
        if (deviceButton != null) {
            return deviceButton;
        }
        if (isButton(control)) {
            return createButton(control);
        }
        if (control instanceof AddToCartButton || control instanceof DataPreloadButton) {
            return createButton(control);
        }
        if (control instanceof PDFButton) {
            // the PDF's address: the row's field, or the button's own url; the button shows
            // whether a copy of the PDF is on the device
            PDFButton pdfButton = (PDFButton) control;
            SPdfButtonValue value = new SPdfButtonValue();
            value.setControlId(control.getControlId());
            value.setTextValue(control.getTitle() != null ? control.getTitle() : "");
            value.setPath(imagePath(control));
            SValue field = formValue.getDatasourceItem() == null || pdfButton.getFieldId().isDontUse() ? null
                    : DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), pdfButton.getFieldId().getId());
            value.setPdfUrl(field != null ? field.getTextValue() : pdfButton.getUrl());
            formValue.addControlValue(value);
            SPDFButtonView pdf = new SPDFButtonView(getContext(), control);
            pdf.setValue(value);
            return pdf;
        }
        if (control instanceof AddToFavoritesButton) {
            // the favourites button shows, and then looks up, whether the form's row is a favourite
            SImageValue value = new SImageValue();
            value.setControlId(control.getControlId());
            value.setTextValue(control.getTitle() != null ? control.getTitle() : "");
            value.setPath(imagePath(control));
            formValue.addControlValue(value);
            SAddToFavoritesButtonView favorites = SAddToFavoritesButtonView.createView(getContext(),
                    (AddToFavoritesButton) control, formValue.getDatasourceItem());
            favorites.setValue(value);
            favorites.refresh();
            return favorites;
        }
        if (control instanceof MultipleChoiceList) {
            // the list shows the form's value of it, and its changes go back there and to the formulas
            SMultiChoiceView choices = (SMultiChoiceView) SMultiChoiceView.createView(getContext(), (MultipleChoiceList) control,
                    NewSnappiiRequestor.getSharedInstance());
            SValue value = formValue.getValueByControlId(control.getControlId());
            if (!(value instanceof SListValue)) {
                value = SValueFactory.createControlValue(control, formValue.getDatasourceItem());
                formValue.addControlValue(value);
            }
            choices.setValue((SListValue) value);
            choices.setSViewListener(valueListener);
            return choices;
        }
        View input = InputViews.createView(getContext(), control);
        if (input != null) {
            // the input shows the form's value of it, and its changes go back there and to the formulas
            SValue value = formValue.getValueByControlId(control.getControlId());
            if (value == null) {
                value = SValueFactory.createControlValue(control, formValue.getDatasourceItem());
                formValue.addControlValue(value);
            }
            ((SView) input).setValue(value);
            ((SView) input).setSViewListener(valueListener);
            return input;
        }
        if (control instanceof Label) {
            return new SLabelView(getContext(), (Label) control);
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
        if (input.isHistoryEnabled()) {
            // the values entered before are offered as the user types
            InputHistoryManager.setInputHistory(input.getControlId(), view);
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
    void setValue(String controlId, String text) {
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
     * A PDF form's overlays follow its inputs' values and state.
     */
    private void syncPdfOverlays() {
        if (pdfOverlays != null) {
            pdfOverlays.sync();
        }
    }

    /**
     * Shows what the formulas compute: a calculated value in the form's value and its view (then
     * recalculates what reads it, when it changed), whether a control is enabled and shown, and
     * which pages of a container show.
     */
    private class FormulaResults implements ControlValueFormulasManager.OnValueRecalculatedListener,
            ControlValueFormulasManager.OnEnableRecalculatedListener, ControlValueFormulasManager.OnShowRecalculatedListener,
            ControlValueFormulasManager.OnShowListRecalculatedListener {
        @Override
        public void valueRecalculated(String controlId, SValue value) {
            View view = findControlView(controlId);
            if (view instanceof Refreshable) {
                // a server-filtered control: its filter's values changed, so it reloads and keeps its value
                ((Refreshable) view).refresh();
                return;
            }
            SValue old = formValue.getValueByControlId(controlId);
            value.setEmpty(value.getTextValue() == null || value.getTextValue().isEmpty());
            formValue.addControlValue(value);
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
            if (view instanceof SView) {
                ((SView) view).setViewEnabled(enabled);
            } else if (view != null) {
                view.setEnabled(enabled);
            }
            syncPdfOverlays();
        }

        @Override
        public void showRecalculated(String controlId, boolean visible) {
            View view = findControlView(controlId);
            if (view != null) {
                view.setVisibility(visible ? VISIBLE : GONE);
            }
            syncPdfOverlays();
        }

        @Override
        public void showListRecalculated(String controlId, String pageId, boolean visible) {
            View view = findControlView(controlId);
            if (view instanceof ContainerView) {
                ((ContainerView) view).showPage(pageId, visible);
            }
        }
    }

    /**
     * Runs the action of the control whose view was tapped, as the factory makes it for this form.
     */
    @Override
    public void onSButtonClick(SView view) {
        new SButtonActionFactory()
                .setButtons(getFormControls())
                .setFormValue(formValue)
                .setRequestor(NewSnappiiRequestor.getSharedInstance())
                .setParentView(this)
                .setKey(formulas.getKey())
                .getListener(view)
                .execute();
    }

    /**
     * The list whose row this form was opened on, else the form whose controls this view shows.
     */
    public String getParentControlId() {
        SFormValue row = formValue.getParentValue();
        return row != null && SnappiiApplication.getConfig().getControlById(row.getControlId()) instanceof AdvancedControl
                ? row.getControlId() : getFormControlId();
    }

    /**
     * The id of the form whose controls this view shows.
     */
    public String getFormControlId() {
        return form.getControlId();
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    /**
     * The overlays over a PDF form's fields on this page; none for another form.
     */
    public PdfFormOverlays getPdfOverlays() {
        return pdfOverlays;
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
            child.measure(childSpec(frame.getWidth(), scale, widthMeasureSpec), childSpec(frame.getHeight(), scale, heightMeasureSpec));
            height = Math.max(height, Math.round((float) frame.getY() * scale) + child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    /**
     * A frame's width or height in pixels: -1 fills this view (where its size is bounded), -2 takes
     * what the control's content needs.
     */
    private static int childSpec(double size, float scale, int parentSpec) {
        boolean bounded = MeasureSpec.getMode(parentSpec) != MeasureSpec.UNSPECIFIED;
        if (size == -1 && bounded) {
            return MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(parentSpec), MeasureSpec.EXACTLY);
        }
        if (size < 0) {
            return bounded ? MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(parentSpec), MeasureSpec.AT_MOST)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        return MeasureSpec.makeMeasureSpec(Math.round((float) size * scale), MeasureSpec.EXACTLY);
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
