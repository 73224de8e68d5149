package com.solrafen.snappii.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.dynamic.ListInputAddEditForm;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.submit.AsyncFormSubmit;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * An input of the user's addresses or payment cards: the field shows the entry saved last. A tap
 * opens the input's add form, its own controls, in a dialog whose save button submits the entry
 * to the user's list (an address to the addresses' data source, a card to the server's add-card
 * operation); the saved entry becomes the value, an address with its parts.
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
        final ListInputAddEditForm form = new ListInputAddEditForm(null, input, DataSourceEnums.SubmissionType.ADD,
                input.getControlId() + "-add");
        // the submit finds the form by its id
        SnappiiApplication.getConfig().addControlToControlMap(form);
        final SFormValue entry = new SFormValue(form.getControlId());
        entry.setDatasourceItem(DatasourceItem.createEmpty());
        ScrollView page = new ScrollView(getContext());
        page.addView(new FormView(getContext(), form, entry, 0));
        new AlertDialog.Builder(getContext())
                .setTitle(form.getTitle())
                .setView(page)
                .setPositiveButton(form.getSubmitButtonLabel(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save(form, entry);
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    /**
     * Submits the entry; once it is saved (or waits to be sent), it becomes the value.
     */
    private void save(final ListInputAddEditForm form, final SFormValue entry) {
        FormSubmitTaskRecord record = SubmitUtils.compileSubmitTask(form, entry, SubmitUtils.getFormAction(form));
        try {
            SubmitUtils.saveFormSubmissionTask(getContext(), record);
        } catch (SQLException e) {
            Timber.e(e, "The entry's submit could not be kept");
            return;
        }
        new AsyncFormSubmit(getContext(), record, false) {
            @Override
            public void onFormSubmitted(List<ActionResult> results) {
                for (ActionResult result : results) {
                    if (!result.isSuccess()) {
                        Toast.makeText(getContext(), Utils.getLocalString("submitFailedMessage", "The form could not be submitted."),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                SValue saved = input instanceof AddressInput ? new SAddressInputValue(DataSourceUtils.getDatasourceValues(
                        SnappiiApplication.getConfig(), form.getDataSourceAction().getDataSourceId(), entry.getValues())) : new SValue();
                saved.setControlId(getControlId());
                List<String> texts = new ArrayList<>();
                for (Control control : input.getControls()) {
                    SValue field = entry.getValueByControlId(control.getControlId());
                    if (field != null && StringUtils.isNotBlank(field.toString())) {
                        texts.add(field.toString());
                    }
                }
                saved.setTextValue(StringUtils.join(texts, ", "));
                saved.setEmpty(texts.isEmpty());
                setValue(saved);
            }
        }.execute();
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
