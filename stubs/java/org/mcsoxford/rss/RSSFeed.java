/*
 * getItems gives a read-only view of the items, so new items go through addItem.
 */
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Replacement for the RSS reader library: one RSS channel and its items.
 */
public class RSSFeed {
    private String title;
    private String description;
    private Uri link;
    private final List<RSSItem> items = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Uri getLink() {
        return link;
    }

    public void setLink(Uri link) {
        this.link = link;
    }

    public List<RSSItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    public void addItem(RSSItem item) {
        items.add(item);
    }
}
