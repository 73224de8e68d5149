package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A photo that the user takes or picks; its image goes to the field that "fieldId" names.
 */
public class PhotoInput extends FieldControl {
    @SerializedName("allowMemos")
    private boolean allowMemos;
    @SerializedName("allowTakePhoto")
    private boolean allowTakePhoto = true;
    @SerializedName("allowChooseFromLibrary")
    private boolean allowChooseFromLibrary = true;
    @SerializedName("pdfFrame")
    private String pdfFrame;

    public PhotoInput() {
    }

    /**
     * A photo input in the place of the given control, with its id and frame.
     */
    public PhotoInput(SnappiiButton button) {
        super(button);
    }

    /**
     * Whether the user may draw on the photo.
     */
    public void setAllowMemos(boolean allowMemos) {
        this.allowMemos = allowMemos;
    }

    public boolean isAllowMemos() {
        return allowMemos;
    }

    /**
     * Whether the user may take the photo with the camera.
     */
    public boolean isAllowTakePhoto() {
        return allowTakePhoto;
    }

    /**
     * Whether the user may pick the photo from the device's gallery.
     */
    public boolean isAllowChooseFromLibrary() {
        return allowChooseFromLibrary;
    }

    /**
     * Where the PDF frame that the photo's drawing is made over is; null for none.
     */
    public String getPdfFrame() {
        return pdfFrame;
    }
}
