package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A control on a form that holds pages of other controls of the same form, each page opening in
 * place and shown as its formula says.
 */
public class ContainerControl extends ControlImpl {
    @SerializedName("expandedPages")
    private List<ExpandedSnappiiPage> expandedPages = new ArrayList<>();

    @Override
    public List<SnappiiPage> getPages() {
        return new ArrayList<SnappiiPage>(expandedPages);
    }

    /**
     * The controls of all its pages, in order.
     */
    @Override
    public List<Control> getControls() {
        List<Control> controls = new ArrayList<>();
        for (SnappiiPage page : expandedPages) {
            controls.addAll(page.getControls());
        }
        return controls;
    }
}
