package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A page of a container control that opens and closes in place; a formula may say when it is
 * shown.
 */
public class ExpandedSnappiiPage extends SnappiiPage {
    @SerializedName("id")
    private String pageId;
    @SerializedName("showingFormula")
    private Formula showingFormula;

    private ExpandedSnappiiPage() {
        super(null, new ArrayList<Control>());
    }

    public String getPageId() {
        return pageId;
    }

    /**
     * Whether the page is shown; null when it always is.
     */
    public Formula getShowingFormula() {
        return showingFormula;
    }
}
