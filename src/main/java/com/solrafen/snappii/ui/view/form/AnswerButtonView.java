/*
 * Takes another activity's result for this button only when the bundle carries the button's
 * control id and the activity ended with RESULT_OK. It then acts by control kind. The contact
 * branch reads the picked row and writes it through the parent FormView into that form's text
 * inputs, so this view must sit directly in a FormView. The photo branch hands a content URI to a
 * send intent. The scan branch stores the text in the button's own value.
 */
package com.solrafen.snappii.ui.view.form;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.EmailPhotoButton;
import com.solrafen.snappii.config.controls.SelectContactButton;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.values.SImageValue;

import java.io.File;

import timber.log.Timber;

/**
 * A device button that another app answers: the select contact button's picked contact fills the
 * form's inputs that the button names; the e-mail photo button's photo, taken or picked, goes to
 * the mail app as the attachment; the QR code button's scanned text becomes its value.
 */
class AnswerButtonView extends SCustomButtonView<SImageValue, Control> implements WaitActivityResult {

    AnswerButtonView(Context context, Control control) {
        super(context, control);
    }

    @Override
    public boolean onActivityResult(SBundle sbundle) {
        // A result for another control, or a cancelled pick, is not consumed here: false tells the
        // caller to leave it for another view.
        if (!getControlId().equals(sbundle.getControlId()) || sbundle.getResultCode() != Activity.RESULT_OK) {
            return false;
        }
        if (getControl() instanceof SelectContactButton) {
            SelectContactButton button = (SelectContactButton) getControl();
            // The projection's order fixes the columns read below: index 0 is the display name and
            // index 1 is the number.
            Cursor contact = getContext().getContentResolver().query(sbundle.getData().getData(),
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            // An empty cursor fills nothing; the cursor is closed whether or not it held a row.
            if (contact != null && contact.moveToFirst()) {
                fill(button.getNameFieldId(), contact.getString(0));
                fill(button.getPhoneFieldId(), contact.getString(1));
            }
            if (contact != null) {
                contact.close();
            }
        } else if (getControl() instanceof EmailPhotoButton) {
            // A photo just taken is a file the app wrote, so its path goes through the file
            // provider to become a content URI. A picked photo already arrives as a URI in the
            // result's data.
            Uri photo = "TakePhoto".equals(sbundle.getBundle().getString("activityResultDocumentType"))
                    ? FileUtils.convertUriForFileProvider(getContext(), new File(sbundle.getBundle().getString("filePath")))
                    : sbundle.getData().getData();
            Intent mail = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, photo);
            // Without this read grant, the receiving mail app could not open the content URI.
            mail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                getContext().startActivity(mail);
            } catch (ActivityNotFoundException e) {
                Timber.e("No applications to send an email found on device");
                Toast.makeText(getContext(), "No applications to send an email found on device", Toast.LENGTH_LONG).show();
            }
        } else {
            // The scanned text replaces the button's text, and setValue passes the changed value
            // back to the view.
            getValue().setTextValue(sbundle.getData().getStringExtra("SCAN_RESULT"));
            setValue(getValue());
        }
        return true;
    }

    /**
     * Shows the text in the form's text input of the control and keeps it as the form's value.
     */
    private void fill(String controlId, String text) {
        FormView form = (FormView) getParent();
        // Every text input with that control id gets the text, not only the first one found.
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof SEditTextView && ((SEditTextView) form.getChildAt(i)).getControlId().equals(controlId)) {
                ((SEditTextView) form.getChildAt(i)).setText(text);
                form.setValue(controlId, text);
            }
        }
    }
}
