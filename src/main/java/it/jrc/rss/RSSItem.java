package it.jrc.rss;

import org.w3c.dom.Element;

/**
 * One item of a feed, backed by its element in the feed's document.
 */
public class RSSItem {
    private RSS rss;
    Element element;

    RSSItem(RSS rss, Element element) {
        this.rss = rss;
        this.element = element;
    }

    public String getTitle() {
        return RSS.text(element, "title");
    }

    public String getText() {
        return RSS.text(element, "description");
    }

    public String getGuid() {
        return RSS.text(element, "guid");
    }

    /**
     * The item's own language, else the channel's.
     */
    public String getLanguage() {
        String language = RSS.text(element, "language");
        return language.equals("") ? rss.getLanguage() : language;
    }

    public void setLanguage(String language) {
        RSS.setText(element, "language", language);
    }
}
