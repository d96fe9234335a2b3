package it.jrc.rss;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Reads an RSS 2.0 document.
 */
public class RSSParser {

    /**
     * Reads the whole document and closes the reader. A document that is not well-formed throws.
     */
    public RSS parse(Reader reader) throws Exception {
        try {
            return new RSS(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader)));
        } finally {
            reader.close();
        }
    }
}
