/*
 * Plain holder: every field starts null and is only stored and read back.
 */
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.Date;

/**
 * Replacement for the RSS reader library: one item of an RSS channel.
 */
public class RSSItem {
    private String title;
    private String description;
    private Uri link;
    private Date pubDate;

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

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }
}
