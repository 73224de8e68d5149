/*
 * Adds file upload to the custom button. An activity result for this control's id is resolved to a
 * file path, and the file is uploaded to the control's datasource. onActivityResult hands the
 * picked content URI to ResolveFileContentTask. When the task finishes, it stores the path on the
 * value and calls uploadFile. uploadFile checks the document type and extension, sends the value
 * through NewSnappiiRequestor, and on success shows a toast and re-syncs the datasource. On
 * failure it maps API error codes to localized toasts in showError.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.exceptions.SnappiiApiErrorCode;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.utils.ResolveFileContentTask;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDataUploadValue;

import timber.log.Timber;

public class SDataUploadInputView extends SCustomButtonView<SDataUploadValue, FileUploadInput> implements WaitActivityResult {

    public SDataUploadInputView(Context context, FileUploadInput control) {
        super(context, control);
    }

    @Override
    public SDataUploadValue getValue() {
        return super.getValue();
    }

    @Override
    public void setValue(SDataUploadValue value) {
        super.setValue(value);
    }

    @Override
    public boolean onActivityResult(SBundle data) {
        // Only results addressed to this control's id are handled. Results for other controls are
        // ignored.
        if (getControlId().equals(data.getControlId())) {
            try {
                // The codes 0 and -1 match Android's RESULT_CANCELED and RESULT_OK. Any other code
                // is ignored.
                switch (data.getResultCode()) {
                    case 0:
                        Timber.e("Activity result canceled");
                        break;
                    case -1:
                        String activityResultDocumentType = data.getBundle().getString("activityResultDocumentType");
                        // Only the "SelectFromAnotherApp" document type is handled. Any other type
                        // results in no upload.
                        if ("SelectFromAnotherApp".equals(activityResultDocumentType)) {
                            Uri uri = data.getData().getData();
                            // The URI is resolved asynchronously, and the upload starts only after
                            // the task's onPostExecute stores the resolved path on the value.
                            new ResolveFileContentTask(getContext()) {
                                @Override
                                protected void onPostExecute(String s) {
                                    super.onPostExecute(s);
                                    getValue().setLoadedPath(s);
                                    uploadFile();
                                }
                            }.execute(uri);
                        }
                        break;
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        // The result is always false, whether or not the data was handled.
        return false;
    }

    public void uploadFile() {
        // The upload needs the XLS document type and a loaded path that contains ".xlsx" anywhere.
        // For example, "/files/report.xlsx" passes and "report.xls" fails. The loaded path must
        // not be null.
        if (FileUploadInput.DocumentType.XLS.equals(getValue().getDocumentType()) && getValue().getLoadedPath().contains(".xlsx")) {
            final int datasourceId = getControl().getDatasourceId();
            NewSnappiiRequestor.getSharedInstance().uploadDataToDatasource(getValue(), datasourceId, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String response) {
                    Toast.makeText(getContext(), Utils.getLocalString("fileUploadingSuccessMessage", "Your file was uploaded successfully"), Toast.LENGTH_SHORT).show();
                    // After a successful upload the datasource is re-synced so its listeners get
                    // the new contents.
                    DataSourceManager.getInstance().syncDatasourceWithListeners(datasourceId);
                }

                @Override
                public void onError(Exception exception) {
                    // API exceptions are mapped to localized messages by error code. Any other
                    // exception shows its own localized message.
                    if (exception instanceof SnappiiApiException) {
                        SnappiiApiException snappiiApiException = (SnappiiApiException) exception;
                        SnappiiApiErrorCode snappiiApiErrorCode = snappiiApiException.getSnappiiApiErrorCode();
                        showError(snappiiApiErrorCode, exception.getMessage());
                    } else {
                        Toast.makeText(getContext(), exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getContext(), Utils.getLocalString("errorInvalidFileFormat", "The file format is invalid. Please use excel spreadsheet"), Toast.LENGTH_LONG).show();
        }
    }

    private void showError(SnappiiApiErrorCode snappiiApiErrorCode, String message) {
        // snappiiApiErrorCode must not be null, because switching on a null enum throws. Errors
        // about columns append the server message after a space, the file-format error shows no
        // detail, and unknown codes show a generic message.
        String errorString;
        switch (snappiiApiErrorCode) {
            case UPLOAD_DATA_DUPLICATE_COLUMN:
                errorString = Utils.getLocalString("errorDublicatedColumns", "The file contains duplicated columns: ") + " " + message;
                break;
            case UPLOAD_DATA_NO_COLUMN:
                errorString = Utils.getLocalString("errorNotFoundColumns", "The file doesn't contain columns: ") + " " + message;
                break;
            case UPLOAD_DATA_INCORRECT_FILE_FORMAT:
                errorString = Utils.getLocalString("errorInvalidFileFormat", "The file format is invalid. Please use excel spreadsheet");
                break;
            case UPLOAD_DATA_INCORRECT_COLUMN_FORMAT:
                errorString = Utils.getLocalString("errorInvalidColumnFormat", "The file contains columns with invalid type of data: " ) + " " + message;
                break;
            default:
                errorString = Utils.getLocalString("error", "Unknown error");
                break;
        }
        Toast.makeText(getContext(), errorString, Toast.LENGTH_LONG).show();
    }
}
