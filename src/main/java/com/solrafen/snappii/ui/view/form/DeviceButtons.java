package com.solrafen.snappii.ui.view.form;

import android.content.Context;
import android.view.View;

import com.solrafen.snappii.config.controls.AddToContactsButton;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.config.controls.CallButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.EmailButton;
import com.solrafen.snappii.config.controls.EmailPhotoButton;
import com.solrafen.snappii.config.controls.GetDirectionsButton;
import com.solrafen.snappii.config.controls.PostFacebookButton;
import com.solrafen.snappii.config.controls.PostTwitterButton;
import com.solrafen.snappii.config.controls.QRCodeButton;
import com.solrafen.snappii.config.controls.SelectContactButton;
import com.solrafen.snappii.config.controls.SendSMSButton;
import com.solrafen.snappii.config.controls.StopTrackingButton;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.STrackingButtonView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;

/**
 * The buttons of a form that start what the device does (call, email, text, directions,
 * contacts, posts, scans, downloads, tracking): each a button with the control's title, or its
 * image from the app's server; the tracking button's shows whether tracking runs.
 */
final class DeviceButtons {
    private DeviceButtons() {
    }

    /**
     * The control's button, its title kept in the form's value; null for a control of another
     * kind.
     */
    static View createView(Context context, Control control, SFormValue formValue) {
        if (!(control instanceof CallButton || control instanceof AddToContactsButton || control instanceof EmailButton
                || control instanceof EmailPhotoButton || control instanceof SendSMSButton || control instanceof GetDirectionsButton
                || control instanceof SelectContactButton || control instanceof PostFacebookButton || control instanceof PostTwitterButton
                || control instanceof QRCodeButton || control instanceof BrowserButton || control instanceof TrackingButton
                || control instanceof StopTrackingButton)) {
            return null;
        }
        // a form shown again keeps the button's value, such as the QR code button's scanned text
        SValue kept = formValue.getValueByControlId(control.getControlId());
        SImageValue value = kept instanceof SImageValue ? (SImageValue) kept : new SImageValue();
        if (value != kept) {
            value.setControlId(control.getControlId());
            value.setTextValue(control.getTitle() != null ? control.getTitle() : "");
            value.setPath(FormView.imagePath(control));
            formValue.addControlValue(value);
        }
        SCustomButtonView<SImageValue, Control> button = control instanceof TrackingButton
                ? new STrackingButtonView(context, control) : control instanceof SelectContactButton || control instanceof QRCodeButton
                || control instanceof EmailPhotoButton
                ? new AnswerButtonView(context, control) : new SCustomButtonView<SImageValue, Control>(context, control);
        button.setValue(value);
        return button;
    }
}
