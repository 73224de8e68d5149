/*
 * Turns an RSS stream into a `Channel` holding `RssItem` entries, copying titles and descriptions
 * and converting links and publication dates to strings.
 */
package com.solrafen.snappii.rssfeeds;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;

public class RSS {

    private String url = "";
    private String rawRss = "";
    private Channel channel = null;

    /*
    Парсим данные rss канала
     */
    public void parse(InputStream rssStream) {
        RssParser rssParser = new RssParser();
        RSSFeed feed = rssParser.parse(rssStream);
        parseFeed(feed);
    }

    private void parseFeed(RSSFeed feed){
        // Each parse replaces the previous channel.
        this.channel = new Channel();
        // The description and the feed link get a fallback for null.
        this.channel.setDescription(feed.getDescription() == null ? "" : feed.getDescription());
        this.channel.setLink(feed.getLink() == null ? "" : feed.getLink().toString());
        this.channel.setTitle(feed.getTitle());
        List<RSSItem> rssItems = feed.getItems();
        // The array is sized to the item count, so entries keep the feed's order and index.
        RssItem[] rssItemsNew = new RssItem[feed.getItems().size()];
        for (int i = 0; i < rssItems.size(); i++) {
            RSSItem rssItem = rssItems.get(i);
            RssItem rssItemNew = new RssItem();
            rssItemNew.setDescription(rssItem.getDescription());
            // An item's link and date are left unset when absent; its title and description are
            // copied even when null.
            if (rssItem.getLink() != null) {
                rssItemNew.setLink(rssItem.getLink().toString());
            }
            Date pubDate = rssItem.getPubDate();
            if (pubDate != null) {
                // `toLocaleString` formats the date with the device's default locale and time
                // zone, so the text differs between devices.
                rssItemNew.setPubDate(pubDate.toLocaleString());
            }
            rssItemNew.setTitle(rssItem.getTitle());
            rssItemsNew[i] = rssItemNew;
        }
        this.channel.setItems(rssItemsNew);
    }

    /**
     * Null until `parse` has run.
     */
    public Channel getChannel() {
        return channel;
    }
}
