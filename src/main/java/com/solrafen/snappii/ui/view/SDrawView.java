/*
 * A drawing canvas wrapped as a form view: createView sizes it from the control's frame and
 * colours it from the app theme. It reports no value, because getValue returns null and setValue
 * and setSViewListener do nothing. It adds two app-menu items: one saves the drawing as a PNG and
 * offers it through a share chooser, and the other clears the canvas. onBackButtonPressed protects
 * unsaved strokes with a confirmation dialog and uses the ignoreChanges flag so that a confirmed
 * exit is not stopped again.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.res.ResourcesCompat;

import com.solrafen.draw.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.draw.view.DrawView;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SDrawView extends DrawView implements BackButtonListener, SView, WantToAppMenu {

    private SnappiiFrame frame;
    private String controlId;
    /**
     * Set to true when the user confirms leaving, so a later back press passes the hasChanges
     * guard; set back to false on cancel.
     */
    private boolean ignoreChanges;

    public static SDrawView createView(Context context, Control config) {
        SnappiiFrame frame = config.getFrame();
        AppTheme theme = SnappiiApplication.getAppTheme();
        Options options = new Options();
        // The int cast truncates the frame size to whole pixels, e.g. a width of 320.7 becomes
        // 320. The page is always white whatever the theme.
        options.width = (int) frame.getWidth();
        options.height = (int) frame.getHeight();
        options.foregroundColor = theme.getForegroundColor();
        options.backgroundColor = theme.getBackgroundColor();
        options.pageColor = Color.WHITE;
        SDrawView drawView = new SDrawView(context, options);
        drawView.setControlId(config.getControlId());
        drawView.setFrame(frame);
        return drawView;
    }

    public SDrawView(Context context, Options options) {
        super(context, options);
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    /**
     * The drawing is not exposed as a form value, so null is returned.
     */
    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        List<CustomMenuItem> menuItems = new ArrayList<>();
        CustomMenuItem shareItem = new CustomMenuItem();
        // When the item is chosen, the bitmap is written to a new file and exposed through a
        // file-provider URI so the receiving app can read it. Any failure, including I/O, is only
        // logged.
        shareItem.action = new Runnable() {
            @Override
            public void run() {
                try {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/png");
                    File bitmap = saveBitmap();
                    Uri uriForFileProvider = FileUtils.convertUriForFileProvider(getContext(), bitmap);
                    share.putExtra(Intent.EXTRA_STREAM, uriForFileProvider);
                    getContext().startActivity(Intent.createChooser(share, com.solrafen.snappii.utils.Utils.getLocalString("shareOptionsTitle", "Share Image")));
                } catch (Exception e) {
                    Timber.e(e, "On share drawing");
                }
            }
        };
        shareItem.icon = ResourcesCompat.getDrawable(getResources(), R.drawable.abc_ic_menu_share_mtrl_alpha, null);
        menuItems.add(shareItem);

        CustomMenuItem deleteItem = new CustomMenuItem();
        deleteItem.icon = ResourcesCompat.getDrawable(getResources(), com.snappii.project_database.R.drawable.ic_clear_white_48dp, null);
        deleteItem.action = new Runnable() {
            @Override
            public void run() {
                clear();
            }
        };
        menuItems.add(deleteItem);
        return menuItems;
    }

    private File saveBitmap() throws IOException {
        // The file is named after the current millisecond time, so each share writes a new PNG
        // instead of overwriting the last one.
        File output = InternalStorageProvider.getInstance().getAppStorage().pictures().newFile((Long.toString(System.currentTimeMillis()) + ".png"));
        output.createNewFile();
        FileOutputStream outputStream = new FileOutputStream(output);
        try {
            Bitmap bmp = getBitmap();
            // PNG is lossless, so the quality value of 100 is ignored. The stream is closed in
            // finally even if getBitmap or compress throws.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } finally {
            outputStream.close();
        }
        return output;
    }

    @Override
    public boolean onBackButtonPressed() {
        // The base class's onBackPressed handles the press first. The dialog opens only if the
        // press was not consumed and there are unconfirmed changes, and the method then returns
        // true so the press is consumed while the dialog is open.
        boolean result = onBackPressed();
        if (!result && hasChanges() && !ignoreChanges) {
            result = true;
            new AlertDialog.Builder(getContext())
                    .setMessage(com.solrafen.snappii.utils.Utils.getLocalString("backFromDrawEditorMessage", "Do you really want to exit? All your data will be lost."))
                    .setCancelable(false)
                    .setNegativeButton(com.solrafen.snappii.utils.Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            ignoreChanges = false;
                        }
                    }).setPositiveButton(com.solrafen.snappii.utils.Utils.getLocalString("okButton", "okButton"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    ignoreChanges = true;
                    Context context = getContext();
                    // ignoreChanges is set before back is sent to the activity again, so if that
                    // press reaches this method the guard no longer stops it.
                    if (context instanceof Activity) {
                        ((Activity) context).onBackPressed();
                    }
                }
            }).create().show();
        }
        return result;
    }
}
