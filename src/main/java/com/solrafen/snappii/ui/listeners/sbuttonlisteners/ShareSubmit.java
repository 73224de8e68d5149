package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

/**
 * Shares what the form holds: a line for each of its controls that has a value, its caption and
 * the value, under the form's title, to the app that the user picks.
 */
public class ShareSubmit implements Executor {
    private final SView view;
    private final SFormValue formValue;
    private final List<Control> buttons;

    /**
     * @param view the button's view, which must be a View too
     * @param buttons the form's controls, in the order their lines come
     */
    public ShareSubmit(ShareButton button, SView view, SFormValue formValue, List<Control> buttons, View parentView) {
        this.view = view;
        this.formValue = formValue;
        this.buttons = buttons;
    }

    @Override
    public void execute() {
        Context context = ((View) view).getContext();
        StringBuilder text = new StringBuilder();
        for (Control control : buttons) {
            SValue value = formValue.getValueByControlId(control.getControlId());
            if (value == null || value.isEmpty() || StringUtils.isBlank(value.getTextValue())) {
                continue;
            }
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(caption(control)).append(": ").append(value.getTextValue());
        }
        Control form = SnappiiApplication.getConfig().getControlById(formValue.getControlId());
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text.toString());
        if (form != null && form.getTitle() != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, form.getTitle());
        }
        context.startActivity(Intent.createChooser(send, Utils.getLocalString("shareTitle", "Share")));
    }

    /**
     * The control's label, else its title, else its name, else its id.
     */
    private static String caption(Control control) {
        return StringUtils.firstNonBlank(control.getLabel(), control.getTitle(), control.getName(), control.getControlId());
    }
}
