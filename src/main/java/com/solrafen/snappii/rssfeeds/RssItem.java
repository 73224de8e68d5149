/*
 * Holds one feed item's four text fields, each read and written through a plain getter and setter
 * pair; every field stays null until set.
 */
package com.solrafen.snappii.rssfeeds;

/**
 * One item of an RSS channel; the publication date is already formatted for display.
 */
public class RssItem {
    private String title;
    private String link;
    private String description;
    /**
     * A String rather than a date type: nothing here parses or checks it.
     */
    private String pubDate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }
}
