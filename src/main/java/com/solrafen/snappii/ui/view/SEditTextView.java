package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import com.snappii.project_database.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.InputTheme;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.ui.adapters.InputHistoryItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An input field of a form: a row with a group for what shows before the text (a spinner, an
 * icon) and the editable text, drawn in the input theme that the control names. Subclasses add
 * what their kind of input does; what the user types reaches the text listener. With its history
 * set, the field offers the values entered in it before.
 */
public class SEditTextView extends LinearLayout implements HasInputHistory {
    private static final int[] STATE_VIEW_ENABLED = {R.attr.state_view_enabled};
    private static final int[] STATE_REQUIRED = {R.attr.state_required};

    /**
     * Listens to what the user types into the field.
     */
    public interface OnTextChangedListener {
        void onTextChanged(SEditTextView view, String text);
    }

    /**
     * Views shown before the text, left of it.
     */
    protected final LinearLayout beforeTextGroup;
    private final AutoCompleteTextView editText;
    protected String controlId;
    private SnappiiFrame frame;
    private boolean required;
    private boolean viewEnabled = true;
    private OnTextChangedListener textListener;
    private final InstructionsPresenter instructionsPresenter;
    private final List<String> historyItems = new ArrayList<>();
    private InputHistoryItemAdapter historyAdapter;

    public SEditTextView(Context context, String themeName) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        InputTheme theme = SnappiiApplication.getAppTheme().getInputTheme(themeName);
        setBackground(theme.getBackgroundDrawable(getResources().getDisplayMetrics().density));

        beforeTextGroup = new LinearLayout(context);
        beforeTextGroup.setOrientation(HORIZONTAL);
        addView(beforeTextGroup, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        editText = new AutoCompleteTextView(context);
        editText.setBackground(null);
        editText.setSingleLine(true);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.getFont().getSize());
        editText.setTextColor(theme.getFont().getColor().getValue());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textListener != null) {
                    textListener.onTextChanged(SEditTextView.this, s.toString());
                }
            }
        });
        addView(editText, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        instructionsPresenter = new InstructionsPresenter(editText);
        // the field's background shows when the text has the focus
        setAddStatesFromChildren(true);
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

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public SnappiiFrame getFrame() {
        return frame;
    }

    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    public String getText() {
        return editText.getText().toString();
    }

    /**
     * Shows the text without telling the text listener, as it is not the user's typing.
     */
    public void setText(String text) {
        OnTextChangedListener listener = textListener;
        textListener = null;
        editText.setText(text);
        textListener = listener;
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setTypeface(Typeface typeface, int style) {
        editText.setTypeface(typeface, style);
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
        refreshDrawableState();
    }

    /**
     * Whether the app's rules let the user change the field; the field takes no typing otherwise.
     */
    public boolean isViewEnabled() {
        return viewEnabled;
    }

    public void setViewEnabled(boolean viewEnabled) {
        this.viewEnabled = viewEnabled;
        editText.setEnabled(viewEnabled && isEnabled());
        refreshDrawableState();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editText.setEnabled(enabled && viewEnabled);
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        editText.setFocusable(focusable);
        editText.setClickable(focusable);
    }

    /**
     * Shows on the field what it still needs.
     */
    public InstructionsPresenter getInstructionsPresenter() {
        return instructionsPresenter;
    }

    public void setOnTextChangedListener(OnTextChangedListener textListener) {
        this.textListener = textListener;
    }

    @Override
    public boolean isHistoryEnabled() {
        return historyAdapter != null;
    }

    @Override
    public String getCurrentValue() {
        return getText();
    }

    @Override
    public List<String> getHistoryItems() {
        return historyItems;
    }

    @Override
    public void addHistoryItem(String item) {
        historyItems.add(item);
        historyAdapter.add(item);
    }

    @Override
    public void removeHistoryItem(int position) {
        historyItems.remove(position);
    }

    /**
     * Offers the adapter's values from the first letter typed.
     */
    @Override
    public void setHistoryAdapter(InputHistoryItemAdapter adapter) {
        historyAdapter = adapter;
        historyItems.clear();
        historyItems.addAll(adapter.getNonFilteredItems());
        editText.setThreshold(1);
        editText.setAdapter(adapter);
    }
}
