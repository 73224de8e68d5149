package com.solrafen.snappii.rssfeeds;

/**
 * An RSS channel as the app shows it: title, link, description and its items in feed order.
 */
public class Channel {
    private String title;
    private String link;
    private String description;
    private RssItem[] items;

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

    public RssItem[] getItems() {
        return items;
    }

    public void setItems(RssItem[] items) {
        this.items = items;
    }
}
