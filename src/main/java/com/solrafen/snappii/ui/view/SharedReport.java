package com.solrafen.snappii.ui.view;

import com.google.gson.annotations.SerializedName;

/**
 * A report that the server made from a form's submit: where to download it, the name to keep it
 * under (a "TIMESTAMP" in it becomes the download's time), the form it came from and its kind.
 */
public class SharedReport {
    /**
     * What is done with a downloaded report: a record of it kept, and/or it opened.
     */
    public enum Action {
        SAVE,
        VIEW
    }

    /**
     * The report's kind: its MIME type and its title.
     */
    public enum Type {
        @SerializedName("pdf")
        PDF("application/pdf", "PDF"),
        @SerializedName("xls")
        XLS("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "XLS"),
        INVALID("", "");

        private final String value;
        private final String title;

        Type(String value, String title) {
            this.value = value;
            this.title = title;
        }

        public String getValue() {
            return value;
        }

        public String getTitle() {
            return title;
        }
    }

    @SerializedName("url")
    public String url;
    @SerializedName("name")
    public String name;
    @SerializedName("formId")
    public String formId;
    @SerializedName("type")
    public Type type = Type.INVALID;
    @SerializedName("isComplete")
    public boolean isComplete;
    @SerializedName("reportId")
    public long reportId;
}
