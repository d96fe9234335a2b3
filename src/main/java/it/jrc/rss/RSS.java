package it.jrc.rss;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A parsed feed. It keeps the document, so toString() writes back every element it was read
 * with, and just the items now in getItems().
 */
public class RSS {
    private Document document;
    private Element channel;
    private Vector<RSSItem> items = new Vector<RSSItem>();

    RSS(Document document) {
        this.document = document;
        channel = child(document.getDocumentElement(), "channel");
        for (Element item : children(channel, "item")) {
            items.add(new RSSItem(this, item));
        }
    }

    public String getGuid() {
        return text(channel, "guid");
    }

    public String getLanguage() {
        return text(channel, "language");
    }

    public void setLanguage(String language) {
        setText(channel, "language", language);
    }

    public Vector<RSSItem> getItems() {
        return items;
    }

    public void setItems(Vector<RSSItem> items) {
        this.items = items;
    }

    public String toString() {
        for (Element item : children(channel, "item")) {
            channel.removeChild(item);
        }
        for (RSSItem item : items) {
            channel.appendChild(item.element);
        }
        try {
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("could not write feed", e);
        }
    }

    static ArrayList<Element> children(Element parent, String tag) {
        ArrayList<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(tag)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static Element child(Element parent, String tag) {
        ArrayList<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The text of the parent's first child element with that tag, or "" where there is none.
     */
    static String text(Element parent, String tag) {
        Element e = child(parent, tag);
        return e == null ? "" : e.getTextContent().trim();
    }

    /**
     * Sets the text of the parent's first child element with that tag, adding it where missing.
     */
    static void setText(Element parent, String tag, String value) {
        Element e = child(parent, tag);
        if (e == null) {
            e = parent.getOwnerDocument().createElement(tag);
            parent.appendChild(e);
        }
        e.setTextContent(value);
    }
}
