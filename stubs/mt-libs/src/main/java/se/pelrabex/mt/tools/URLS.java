// Stand-in for the product's shared library se.pelrabex.mt.tools: URL creation for built-in and custom schemes.
package se.pelrabex.mt.tools;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class URLS {

    /**
     * Opens a URL of a scheme that had no handler when the URL was made (icon:, type-icon:, mt:):
     * the scheme's handler, registered at run time, is looked up when the URL is opened.
     */
    private static final URLStreamHandler LATE_HANDLER = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return new URL(u.toExternalForm()).openConnection();
        }
    };

    private URLS() {
    }

    /**
     * Creates a URL without a checked exception. A spec that is not a URL at all throws
     * IllegalArgumentException.
     */
    public static URL createURL(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException ex) {
            try {
                return new URL(null, spec, LATE_HANDLER);
            } catch (MalformedURLException ex2) {
                throw new IllegalArgumentException("Not a URL: " + spec, ex2);
            }
        }
    }
}
