/*
 * An input view that lets the user attach a document, takes the picked file from an activity
 * result, and shows either a preview image or an icon for it. createView copies the control's
 * settings and then calls init, which picks PdfImplementation or AnyDocumentImplementation from
 * the control's document type and stores it in IMPL; later steps go through IMPL. onActivityResult
 * resolves the returned content with a ResolveFileContentTask, and IMPL.setResultFile passes the
 * file to setFile. setFile checks the size, builds a new value with the path and an optional
 * thumbnail, and hands it to setValue. setValue keeps a clone, chooses the image or icon, passes
 * the value to the superclass and notifies the listener.
 */
package com.solrafen.snappii.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Toast;

import com.snappii.project_database.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.database.orm.SaveFormValueHelper;
import com.solrafen.snappii.database.orm.SaveFormValueRecord;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.ResolveFileContentTask;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SPdfFormValue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SDocumentInputView extends ImageIconInputView<SDocumentValue> implements SCanBeChanged, SView<SDocumentValue>, WaitActivityResult {

    /**
     * PDF behaviour: it rejects files whose detected MIME type is not application/pdf, renders
     * page 0 as a JPEG thumbnail, and deletes the stored value of the companion PDF-form editor
     * control when the file changes or the view is cleared.
     */
    public class PdfImplementation extends Implementation {

        public PdfImplementation(DocumentUploadInput control) {
            super(control);
        }

        @Override
        public String getFileMask() {
            return "*.pdf";
        }

        @Override
        public String getMimeType() {
            return "application/pdf";
        }

        @Override
        public void setResultFile(File resultFile) {
            String mimeType = FileUtils.getMimeType(getContext(), resultFile);

            Context context = SDocumentInputView.this.getContext();
            boolean isPDF = input.getDocumentType() == DocumentUploadInput.DocumentType.PDF;

            // The MIME check applies only when the control's type is PDF; on a mismatch only a
            // toast is shown and the current value stays as it was.
            if (isPDF && !this.getMimeType().equals(mimeType)) {
                 Toast.makeText(context, Utils.getLocalString("errorDocumentFormat", "Wrong document format"), Toast.LENGTH_LONG).show();
            } else {
                // The editor control's saved value belongs to the previous file, so it is deleted
                // before the new file is applied.
                resetSavedPdfFormValue(getPdfEditorControlId());
                super.setResultFile(resultFile);
            }
        }

        @Override
        public void clear() {
            resetSavedPdfFormValue(getPdfEditorControlId());
        }

        @Override
        public SDocumentValue createEmptyValue() {
            return SPdfFormValue.createEmpty();
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_document_pdf;
        }

        public String getPdfEditorWrapperId() {
            // Both ids are built by adding a suffix to this view's control id, e.g. control id
            // "doc1" gives "doc1pdfFormEditor-container" and "doc1pdfFormEditor".
            return getControlId() + "pdfFormEditor-container";
        }

        public String getPdfEditorControlId() {
            return getControlId() + "pdfFormEditor";
        }

        private void resetSavedPdfFormValue(String controlId) {
            // Nothing happens unless the app config defines a control with this id. A SQLException
            // ends the method without notice, and the finally block closes the helper whether the
            // lookup succeeds or throws.
            if (SnappiiApplication.getConfig().getControlById(controlId)!= null) {
                SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());

                try {
                    SaveFormValueRecord record = helper.selectOne(controlId, "");
                    if (record != null) {
                        helper.delete(record);
                    }
                } catch (SQLException e) {
                    return;
                } finally {
                    helper.close();
                }
            }
        }


        @Override
        public String getThumbnailPath(File resultFile) {
            String thumbnailPath = null;
            // PdfRenderer needs API 21, so older devices get null, and setValue then falls back to
            // the PDF icon for a non-empty value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                thumbnailPath = getThumbnailPdfPath(resultFile);
            }
            return thumbnailPath;
        }


        @SuppressLint("NewApi")
        private String getThumbnailPdfPath(File file) {
            String thumbnailPath = null;
            // render the first page as preview
            final Bitmap imageFile= rendererPage(0, file);
            if (imageFile != null) {
                try {
                    // The current millisecond time is appended to the base name, so uploading the
                    // same file twice gives two different thumbnail files.
                    String name =  FilenameUtils.getBaseName(file.getPath()) + Long.toString(System.currentTimeMillis());
                    File pdfThumbnail = InternalStorageProvider.getInstance().getAppStorage().thumbnails().newFile((name + ".jpg"));
                    Utils.saveBitmapToFile(pdfThumbnail, imageFile);
                    if (pdfThumbnail != null && pdfThumbnail.exists()) {
                        thumbnailPath = pdfThumbnail.getAbsolutePath();
                    }
                } catch (IOException e) {
                    Timber.e(e);
                } finally {
                     // The bitmap is needed only to write the JPEG, so it is recycled in finally
                     // whether or not saving succeeded.
                     if (!imageFile.isRecycled()) {
                         imageFile.recycle();
                     }
                }
            }
            return thumbnailPath;
        }

        @SuppressLint("NewApi")
        private Bitmap rendererPage(int pageNumber, File file) {
            // open page and bitmap for getting image from file
            ParcelFileDescriptor descriptor = null;
            PdfRenderer renderer = null;
            PdfRenderer.Page page = null;
            Bitmap bitmap = null;

            // render
            try {
                descriptor = ParcelFileDescriptor.open( file, ParcelFileDescriptor.MODE_READ_ONLY );
                renderer = new PdfRenderer( descriptor );

                // The result is null when the page index is not below the page count, or when
                // opening or rendering throws; every exception is logged and not rethrown.
                if (renderer.getPageCount()>pageNumber) {
                    try {
                        page = renderer.openPage(pageNumber);
                    } catch (IllegalStateException e) {
                        Timber.e(e);
                        // If openPage throws IllegalStateException, the page the renderer already
                        // holds open is read from its private mCurrentPage field and rendered
                        // instead.
                        Field fieldCurrentPage = PdfRenderer.class.getDeclaredField("mCurrentPage");
                        fieldCurrentPage.setAccessible(true);
                        page = (PdfRenderer.Page) fieldCurrentPage.get(renderer);
                    }
                    // The bitmap is sized to the page width and height in points, one pixel per
                    // point, in ARGB_8888 at four bytes per pixel.
                    bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888 );
                    page.render( bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                }
            } catch (Exception currentPageException) {
                Timber.e(currentPageException);
            } finally {
                // Cleanup closes the page, then the descriptor, then the renderer. The renderer is
                // closed by calling its private doClose method through reflection. A failure here
                // is only logged and does not change the returned bitmap.
                try {
                    // close the page
                    if (page != null) {
                        page.close();
                    }
                    // close descriptor
                    if (descriptor != null) {
                        descriptor.close();
                    }

                    // close the renderer
                    if (renderer != null) {
                        Method doClose = PdfRenderer.class.getDeclaredMethod("doClose");
                        doClose.setAccessible(true);
                        doClose.invoke(renderer);
                    }
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            return bitmap;
        }

    }

    /**
     * Fallback for every other document type: it accepts any file and MIME type and never makes a
     * thumbnail, so a filled value shows the generic file icon.
     */
    public class AnyDocumentImplementation extends Implementation {

        public AnyDocumentImplementation(DocumentUploadInput control) {
            super(control);
        }

        @Override
        public String getFileMask() {
            return "*.*";
        }

        @Override
        public String getMimeType() {
            return "*/*";
        }

        @Override
        public String getThumbnailPath(File resultFile) {
            return null;
        }

        @Override
        public SDocumentValue createEmptyValue() {
            return SDocumentValue.createEmpty();
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_document_file;
        }
    }

    /**
     * init must run after input is assigned, because it reads the document type to choose IMPL.
     */
    public static SDocumentInputView createView(Context context, DocumentUploadInput input) {
        SDocumentInputView view = new SDocumentInputView(context);
        view.setFrame(input.getFrame());
        view.setControlId(input.getControlId());
        view.setRequired(input.isRequired());
        view.setScaleType(input.getImageScaleType());
        view.input = input;
        view.init();
        return view;
    }

    /**
     * Strategy for one document type. It is an inner class so its subclasses can reach the view's
     * setFile, control id and context.
     */
    public abstract class Implementation {
        private final DocumentUploadInput control;
        public Implementation(DocumentUploadInput control) {
            this.control = control;
        }

        //file extension mask
        public abstract String getFileMask();

        //mime type of accepted documents
        public abstract String getMimeType();

        //path of preview image
        public  abstract String getThumbnailPath(File resultFile);

        public void clear() {}

        public abstract SDocumentValue createEmptyValue();

        public abstract int getIconRes();

        /**
         * Default handling of a picked file: apply it through setFile, then notify user-input
         * listeners. PdfImplementation wraps this with a MIME check.
         */
        public void setResultFile(File resultFile) {
            setFile(resultFile);
            notifyUserInputListener();
        }
    }

    /**
     * Null until init runs; onActivityResult, clear and setFile all dereference it.
     */
    private Implementation IMPL;

    public SDocumentInputView(Context context) {
        super(context);
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Only results addressed to this control with RESULT_OK are handled. The content URI is
        // resolved to a local file path by the task, and the file is applied in onPostExecute. The
        // method returns false in every case.
        if (bundle.getControlId().equals(getControlId()) && bundle.getResultCode() == Activity.RESULT_OK) {
            new ResolveFileContentTask(getContext()) {

                @Override
                protected void onPostExecute(String filePath) {
                    File resultFile = new File(filePath);
                    IMPL.setResultFile(resultFile);
                }
            }.execute(bundle.getData().getData());
        }
        return false;
    }

    private DocumentUploadInput input;
    private SDocumentValue value;

    private void init() {
        // init document implementation
        IMPL = input.getDocumentType() == DocumentUploadInput.DocumentType.PDF ? new PdfImplementation(input) : new AnyDocumentImplementation(input);

        // init view without data
        setIconResourceId(getEmptyDrawableRes());
        setOnClickListener(this);
    }


    //empty state image resource
    public int getEmptyDrawableRes() {
        return R.drawable.ic_input_attachment;
    }


    @Override
    public  SDocumentValue getValue() {
        return value;
    }


    @Override
    public void setValue(SDocumentValue value) {
        //work on a copy of the value
        this.value = value.clone(getControlId());

        // get preview image
        String previewPath = this.value.getPreviewPath();
        // Display priority: a non-blank preview path shows the image; otherwise a non-empty value
        // shows IMPL's type icon; an empty value shows the attachment icon.
        if (StringUtils.isNotBlank(previewPath)) {
            showImage(previewPath);
        } else if (!this.value.isEmpty()) {
            hideImage();
            setIconResourceId( IMPL.getIconRes());
        } else {
            hideImage();
            setIconResourceId(getEmptyDrawableRes());
        }
        refreshIcon();

        //super use our value field
        super.setValue(this.value);

        // Changes from clear and setFile also come through here, so listeners that opt in through
        // wantReceive hear about every value change.
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }
    }

    @Override
    protected void onClickInternal(View v) {
        // Clicks are only forwarded; with no button listener set, a click does nothing.
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    public void clear() {
        // IMPL.clear runs first, so the PDF editor's saved value is removed before the empty value
        // is shown.
        IMPL.clear();
        setValue(IMPL.createEmptyValue());
    }

    private void setFile(File resultFile) {
        String messageText = "";
        // Both outcomes end with a toast, and a file that is too large leaves the current value
        // unchanged.
        if (checkMaxFileSize(resultFile)) {
            //create empty value
            SDocumentValue newValue = IMPL.createEmptyValue();
            //set controlId
            newValue.setControlId(getControlId());
            //set path
            newValue.setPath(resultFile.getAbsolutePath());
            //get preview path
            String thumbnailPath = IMPL.getThumbnailPath(resultFile);
            if (thumbnailPath != null) {
                newValue.setPreviewPath(thumbnailPath);
            }

            // The value is marked non-empty so that setValue shows the preview or the type icon
            // instead of the empty-state icon.
            newValue.setEmpty(false);
            setValue(newValue);
            messageText = Utils.getLocalString("successDocumentUpload", "Your file was successfully uploaded");
        } else {
            messageText = "The file is too large. Maximum 130 MB available";
        }
        Toast.makeText(getContext(), messageText, Toast.LENGTH_SHORT).show();
    }

    private boolean checkMaxFileSize(File resultFile) {
        long size = resultFile.length();
        // 136314880 bytes is 130 × 1024 × 1024. The comparison is inclusive, so a file of exactly
        // that size passes, and a missing file, which reports length 0, also passes.
        long maxSize = 136314880L; // 130 MB
        return size <= maxSize;
    }


    public Implementation getImpl() {
        return IMPL;
    }

}
