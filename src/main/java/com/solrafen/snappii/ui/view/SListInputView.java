package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.dynamic.ListInputAddEditForm;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

/**
 * An input of the user's addresses or payment cards: the field shows the entry saved last. A tap
 * opens the input's add form, its own controls, full-screen over the form; its save button submits
 * the entry to the user's list (an address to the addresses' data source, a card to the server's
 * add-card operation), and the saved entry becomes the value (SubmitButtonListener).
 */
public class SListInputView extends SEditTextView implements SView<SValue>, View.OnClickListener {
    private AbstractListInput input;
    private SValue value;
    private SViewListener sViewListener = SViewListener.DUMMY;

    public static SListInputView createView(Context context, AbstractListInput input) {
        SListInputView view = new SListInputView(context);
        view.input = input;
        view.setControlId(input.getControlId());
        view.setFrame(input.getFrame());
        view.setHint(input.getTitle());
        return view;
    }

    public SListInputView(Context context) {
        super(context, null);
        // a tap opens the add form; the field takes no typing
        setFocusable(false);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (!isEnabled() || !isViewEnabled()) {
            return;
        }
        ListInputAddEditForm form = new ListInputAddEditForm(null, input, DataSourceEnums.SubmissionType.ADD,
                input.getControlId() + "-add");
        // the submit finds the form by its id
        SnappiiApplication.getConfig().addControlToControlMap(form);
        SFormValue entry = new SFormValue(form.getControlId());
        entry.setDatasourceItem(DatasourceItem.createEmpty());
        SnappiiApplication.getFormManager().pushForm(entry);
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        setText(value.getTextValue());
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }
}
