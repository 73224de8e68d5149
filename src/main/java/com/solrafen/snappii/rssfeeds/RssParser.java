/*
 * Turns an RSS stream into an RSSFeed by pulling XML events one at a time and keeping the current
 * item in a local variable between its start and end tags. parse drives the loop. It hands each
 * element it wants to read, which puts the text into the channel or into the item being built.
 * parseDate turns pubDate text into a Date, or null when the text doesn't parse.
 */
package com.solrafen.snappii.rssfeeds;

import android.net.Uri;
import android.util.Xml;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads an RSS 2.0 document: the channel's title, link and description, and each item's title,
 * link, description and publication date. Other elements are skipped.
 */
public class RssParser {

    /**
     * Throws IllegalArgumentException when the stream is not readable RSS.
     */
    public RSSFeed parse(InputStream stream) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the pull parser take the encoding from the XML declaration or
            // the stream itself.
            parser.setInput(stream, null);
            RSSFeed feed = new RSSFeed();
            RSSItem item = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // The item is added only at its end tag, so it already holds every field read from
                // its children.
                if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    feed.addItem(item);
                    item = null;
                } else if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        item = new RSSItem();
                    } else if (parser.getDepth() == 3 || item != null && parser.getDepth() == 4) {
                        read(parser, name, feed, item);
                    }
                }
            }
            return feed;
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Not a readable RSS feed", e);
        }
    }

    /**
     * Sets the channel's or the current item's field for the element the parser is on.
     */
    private static void read(XmlPullParser parser, String name, RSSFeed feed, RSSItem item)
            throws IOException, XmlPullParserException {
        switch (name) {
            case "title": {
                // nextText reads the text and leaves the parser on the element's end tag. If the
                // element holds child elements, it throws, and parse then fails as a whole.
                String text = parser.nextText().trim();
                if (item != null) {
                    item.setTitle(text);
                } else {
                    feed.setTitle(text);
                }
                break;
            }
            case "link": {
                Uri link = Uri.parse(parser.nextText().trim());
                if (item != null) {
                    item.setLink(link);
                } else {
                    feed.setLink(link);
                }
                break;
            }
            case "description": {
                String text = parser.nextText().trim();
                if (item != null) {
                    item.setDescription(text);
                } else {
                    feed.setDescription(text);
                }
                break;
            }
            case "pubDate":
                if (item != null) {
                    item.setPubDate(parseDate(parser.nextText().trim()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * RSS dates are RFC 822 dates; one that doesn't parse is left out.
     */
    private static Date parseDate(String text) {
        try {
            // The format is made new on each call because SimpleDateFormat is not thread-safe.
            // Locale.US keeps English day and month names parsing on any device locale. An example
            // that parses: "Tue, 10 Jun 2003 04:00:00 +0000".
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
