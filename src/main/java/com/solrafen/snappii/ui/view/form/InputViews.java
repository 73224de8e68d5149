package com.solrafen.snappii.ui.view.form;

import android.content.Context;
import android.view.View;

import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.ui.view.SAudioInputView;
import com.solrafen.snappii.ui.view.SAudioPLayerView;
import com.solrafen.snappii.ui.view.SBooleanInputView;
import com.solrafen.snappii.ui.view.SCodeInputView;
import com.solrafen.snappii.ui.view.SDataUploadInputView;
import com.solrafen.snappii.ui.view.SDatetimeInputView;
import com.solrafen.snappii.ui.view.SDocumentInputView;
import com.solrafen.snappii.ui.view.SImageInputView;
import com.solrafen.snappii.ui.view.SListInputView;
import com.solrafen.snappii.ui.view.SLocationInputView;
import com.solrafen.snappii.ui.view.SVideoInputView;
import com.solrafen.snappii.ui.view.SVideoPlayerView;

/**
 * The views of a form's inputs that take what another app records, picks or scans (audio,
 * documents, files of rows, codes, photos, places, videos), of the audio and video players, of the
 * yes or no and the date inputs and of the user's addresses and cards, by the control's type.
 * Each is an SView; a tap on one that is SClickable runs its control's action.
 */
final class InputViews {
    private InputViews() {
    }

    /**
     * The control's view; null for a control of another type.
     */
    static View createView(Context context, Control control) {
        if (control instanceof AudioInput) {
            return SAudioInputView.createView(context, (AudioInput) control);
        }
        if (control instanceof AudioPlayer) {
            return SAudioPLayerView.createView(context, (AudioPlayer) control);
        }
        if (control instanceof DocumentUploadInput) {
            return SDocumentInputView.createView(context, (DocumentUploadInput) control);
        }
        if (control instanceof FileUploadInput) {
            return new SDataUploadInputView(context, (FileUploadInput) control);
        }
        if (control instanceof CodeInput) {
            return SCodeInputView.createView(context, (CodeInput) control);
        }
        if (control instanceof PhotoInput) {
            return SImageInputView.createView(context, control, SImageInputView.TYPE_PHOTO);
        }
        if (control instanceof DrawingInput) {
            return SImageInputView.createView(context, control, SImageInputView.TYPE_DRAWING);
        }
        if (control instanceof LocationInput) {
            return SLocationInputView.createView(context, (LocationInput) control);
        }
        if (control instanceof VideoInput) {
            return SVideoInputView.createView(context, (VideoInput) control);
        }
        if (control instanceof BooleanInput) {
            return SBooleanInputView.createView(context, (BooleanInput) control);
        }
        if (control instanceof DatetimeInput) {
            return SDatetimeInputView.createView(context, (DatetimeInput) control);
        }
        if (control instanceof AbstractListInput) {
            return SListInputView.createView(context, (AbstractListInput) control);
        }
        if (control instanceof VideoPlayer) {
            return SVideoPlayerView.createView(context, (VideoPlayer) control);
        }
        return null;
    }
}
