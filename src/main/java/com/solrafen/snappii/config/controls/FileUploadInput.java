package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A button that uploads a file of rows to a data source. Each mapping names a field of the data
 * source and, as its input, the formula that gives the field's value in each row.
 */
public class FileUploadInput extends FieldControl {
    /**
     * The kinds of file that the input uploads.
     */
    public enum DocumentType {
        XLS
    }

    @SerializedName("documentType")
    private DocumentType documentType = DocumentType.XLS;
    @SerializedName("dataSourceId")
    private int datasourceId;
    @SerializedName("fieldsMappings")
    private List<DataMapping> fieldsMappings = new ArrayList<>();

    public int getDatasourceId() {
        return datasourceId;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public List<DataMapping> getFieldsMappings() {
        return fieldsMappings;
    }

    /**
     * The kind of value of the field whose mapping has this formula; TEXT when the data source
     * has no such field.
     */
    public DataType getFieldDataType(String formula) {
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(datasourceId);
        for (DataMapping mapping : fieldsMappings) {
            if (formula.equals(mapping.getInputFieldId()) && dataSource != null) {
                DataField field = dataSource.getFieldById(mapping.getFieldId());
                String fieldType = field != null ? field.getFieldType() : null;
                if ("numeric".equals(fieldType)) {
                    return DataType.NUMBER;
                }
                if ("boolean".equals(fieldType)) {
                    return DataType.BOOLEAN;
                }
                if (fieldType != null && DateTimeUtils.isDateDataField(fieldType)) {
                    return DateTimeUtils.convertDataFieldTypeToDateType(fieldType);
                }
            }
        }
        return DataType.TEXT;
    }
}
