package it.jrc.emmutils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * The body that a URL returns, read as a stream.
 */
public class HTTPStream extends FilterInputStream {

    public HTTPStream(String url) throws IOException {
        super(new URL(url).openStream());
    }
}
