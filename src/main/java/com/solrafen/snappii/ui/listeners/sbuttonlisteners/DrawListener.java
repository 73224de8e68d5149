package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.draw.view.DrawView;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.SImageInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SImageValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Opens a drawing page for an image input: over the input's image when it has one, else on a
 * page of the control's size. Done makes the drawing, with the image under it, the input's new
 * image.
 */
public class DrawListener implements Executor {

    /** The largest side of an image that the page takes, in pixels. */
    private static final int MAX_SIDE = 2048;

    private final Context context;
    private final Control control;
    private final SImageInputView imageView;
    private boolean transparent;

    public DrawListener(Context context, Control control, SImageInputView imageView) {
        this.context = context;
        this.control = control;
        this.imageView = imageView;
    }

    /**
     * Whether the page is transparent, so that what is under the input shows through the
     * drawing.
     */
    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    @Override
    public void execute() {
        SImageValue value = imageView.getValue();
        final Bitmap image = value != null && !value.isEmpty() && value.getPath() != null ? decode(value.getPath()) : null;

        DrawView.Options options = new DrawView.Options();
        SnappiiFrame frame = control.getFrame();
        options.width = image != null ? image.getWidth() : frame != null ? Math.max(1, (int) frame.getWidth()) : MAX_SIDE / 4;
        options.height = image != null ? image.getHeight() : frame != null ? Math.max(1, (int) frame.getHeight()) : MAX_SIDE / 4;
        options.foregroundColor = Color.BLACK;
        // Over an image the page shows the image; a transparent page shows what is under the
        // drawing once it is the input's image.
        options.pageColor = image != null || transparent ? Color.TRANSPARENT : Color.WHITE;
        options.backgroundColor = image != null ? Color.TRANSPARENT : SnappiiApplication.getAppTheme().getBackgroundColor();
        final DrawView drawView = new DrawView(context, options);

        FrameLayout page = new FrameLayout(context);
        if (image != null) {
            // The image, like the page, fills the width, top first.
            ImageView imageUnder = new ImageView(context);
            imageUnder.setAdjustViewBounds(true);
            imageUnder.setScaleType(ImageView.ScaleType.FIT_START);
            imageUnder.setImageBitmap(image);
            page.addView(imageUnder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        page.addView(drawView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        new AlertDialog.Builder(context)
                .setView(page)
                .setPositiveButton(Utils.getLocalString("doneButton", "Done"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (drawView.hasChanges()) {
                            save(image, drawView.getBitmap());
                        }
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * The image of the file, at most MAX_SIDE pixels a side; null when it can't be read.
     */
    private static Bitmap decode(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inMutable = true;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes the drawing, over the image when there is one, to a new picture of the app and makes
     * it the input's image.
     */
    private void save(Bitmap image, Bitmap drawing) {
        Bitmap result = drawing;
        if (image != null) {
            result = image.copy(Bitmap.Config.ARGB_8888, true);
            new Canvas(result).drawBitmap(drawing, 0, 0, null);
        }
        File file = InternalStorageProvider.getInstance().getAppStorage().pictures().newFile(System.currentTimeMillis() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            result.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Timber.e(e, "On saving the drawing");
            Toast.makeText(context, "The drawing could not be saved", Toast.LENGTH_LONG).show();
            return;
        }
        SImageValue value = new SImageValue();
        value.setControlId(control.getControlId());
        value.setPath(file.getAbsolutePath());
        value.setEmpty(false);
        imageView.setValue(value);
    }
}
