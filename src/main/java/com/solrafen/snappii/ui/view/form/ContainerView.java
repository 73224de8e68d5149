package com.solrafen.snappii.ui.view.form;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.solrafen.snappii.config.controls.ContainerControl;
import com.solrafen.snappii.config.controls.ExpandedSnappiiPage;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.values.SFormValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A container control on a form: its pages one under the other, each a FormView of the container
 * with the form's values; a page shows as its showing formula says.
 */
class ContainerView extends LinearLayout {
    private final Map<String, View> pages = new HashMap<>();

    ContainerView(Context context, ContainerControl container, SFormValue formValue) {
        super(context);
        setOrientation(VERTICAL);
        List<SnappiiPage> containerPages = container.getPages();
        for (int i = 0; i < containerPages.size(); i++) {
            FormView page = new FormView(context, container, formValue, i);
            pages.put(((ExpandedSnappiiPage) containerPages.get(i)).getPageId(), page);
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Shows or hides the page of this id.
     */
    void showPage(String pageId, boolean visible) {
        View page = pages.get(pageId);
        if (page != null) {
            page.setVisibility(visible ? VISIBLE : GONE);
        }
    }
}
