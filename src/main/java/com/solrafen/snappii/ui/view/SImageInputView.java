/*
 * Shows a photo or drawing input whose value is an image file. createView copies the control's id
 * and frame onto a new view. setValue hands the value's path on as the image to show.
 * onActivityResult turns a camera or picker result meant for this control into a new value. Both
 * clear and onActivityResult tell the user-input listener after they set the value.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;

import com.snappii.project_database.R;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.values.SImageValue;

import java.io.File;

/**
 * An image input, a photo or a drawing: its image in place of the icon once it has one.
 */
public class SImageInputView extends ImageIconInputView<SImageValue> implements SCanBeCleared, WaitActivityResult {
    /**
     * The type is fixed at construction, and only getType reads it.
     */
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_DRAWING = 2;

    private final int type;

    public static SImageInputView createView(Context context, Control control, int type) {
        SImageInputView view = new SImageInputView(context, type);
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        return view;
    }

    public SImageInputView(Context context, int type) {
        super(context);
        this.type = type;
        setIconResourceId(R.drawable.ic_input_photo);
        refreshIcon();
    }

    /**
     * TYPE_PHOTO or TYPE_DRAWING.
     */
    public int getType() {
        return type;
    }

    @Override
    public void setValue(SImageValue value) {
        // A null value passes a null image path.
        setValueWithImage(value, value != null ? value.getPath() : null);
    }

    @Override
    public void clear() {
        // The empty value still carries the control id. Unlike a plain setValue call, clear also
        // tells the user-input listener.
        SImageValue empty = new SImageValue();
        empty.setControlId(getControlId());
        setValue(empty);
        notifyUserInputListener();
    }

    /**
     * The photo that the camera wrote to the request's file, or a copy of the picked image,
     * becomes the value.
     */
    @Override
    public boolean onActivityResult(SBundle sbundle) {
        // Returning false leaves a result for another control, or a cancelled one, to other views.
        if (!getControlId().equals(sbundle.getControlId()) || sbundle.getResultCode() != Activity.RESULT_OK) {
            return false;
        }
        // A bundle whose document type is "TakePhoto" and whose filePath is "/a/p.jpg" gives that
        // file. Any other type, or none, resolves the data Uri of the returned intent instead.
        File image = "TakePhoto".equals(sbundle.getBundle().getString("activityResultDocumentType"))
                ? new File(sbundle.getBundle().getString("filePath"))
                : FileUtils.resolveContent(getContext(), getControlId(), "", sbundle.getData().getData());
        SImageValue value = new SImageValue();
        value.setControlId(getControlId());
        // The value keeps the file's absolute path.
        value.setPath(image.getAbsolutePath());
        value.setEmpty(false);
        setValue(value);
        notifyUserInputListener();
        return true;
    }
}
