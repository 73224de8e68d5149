package com.solrafen.snappii.config.controls;

/**
 * A button that emails a photo that the user takes or picks from the library.
 */
public class EmailPhotoButton extends ControlImpl {
}
