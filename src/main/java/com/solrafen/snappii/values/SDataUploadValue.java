package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.FileUploadInput;

/**
 * A file of rows that an upload input sends to its data source: the kind of file the input takes
 * and where the picked file is on the device.
 */
public class SDataUploadValue extends SImageValue {
    private FileUploadInput.DocumentType documentType;
    private String loadedPath;

    public SDataUploadValue() {
    }

    public SDataUploadValue(FileUploadInput.DocumentType documentType) {
        this.documentType = documentType;
    }

    public FileUploadInput.DocumentType getDocumentType() {
        return documentType;
    }

    public String getLoadedPath() {
        return loadedPath;
    }

    public void setLoadedPath(String loadedPath) {
        this.loadedPath = loadedPath;
    }
}
