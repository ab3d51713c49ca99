package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

/**
 * Fetches one page from a bundled resource or over HTTP and streams it into a PageParser that
 * fills the page. Errors are added to the page as text items and not thrown.
 */
public final class ResourceLoader {
    private String url = null;
    private LayoutBlock page = null;
    private volatile boolean cancelled = false;
    private CountingReader reader = null;
    private volatile PageParser parser = null;

    public ResourceLoader(String url, LayoutBlock page) {
        this.url = Net.encodeSpaces(url);
        this.page = page;
    }

    public final void load() {
        if (url == null) return;
        HttpConnection connection = null;
        InputStream in = null;
        try {
            if (url.startsWith("file:///")) {
                // keep the leading slash of the resource path
                in = getClass().getResourceAsStream(url.substring(7));
            } else {
                if (Browser.isUsingTunneling()) {
                    new MemoryHttpConnection(url);
                    connection = Browser.getTunnel().read();
                } else {
                    connection = Net.openConnection(url);
                }
                // Cancelling before the stream opens skips the read entirely.
                if (null != connection && !this.cancelled) {
                    in = connection.openDataInputStream();
                }
            }
            if (null != in && !this.cancelled) {
                this.reader = new CountingReader(in, "UTF-8");
            }
        } catch (IOException e) {
            page.add(new TextItem(page, "Exception while establishing the connetion " + e.toString()));
        } catch (InterruptedException e) {
            page.add(new TextItem(page, "Probably activation required " + e.toString()));
        }
        try {
            if (null != this.reader && !this.cancelled) {
                this.parser = new PageParser(this.reader, page);
                // a cancel between the check above and this assignment found no parser to stop
                if (this.cancelled) {
                    this.parser.stop();
                }
                parser.parseNext();
                // The reader is nulled after a normal close so the finally block does not close it
                // again.
                reader.close();
                reader = null;
            }
        } catch (IOException e) {
            page.add(new TextItem(page, "Exception while parsing " + e.toString()));
        } finally {
            if (null != this.reader) {
                try {
                    this.reader.close();
                } catch (IOException ex) {
                }
            }
            if (null != in) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
            if (null != connection) {
                try {
                    connection.close();
                } catch (IOException ex) {
                }
            }
        }
        // Marks the loader finished, so a later cancel only stops the parser.
        this.cancelled = true;
    }

    /**
     * Gives the characters read so far, or -1 once the reader is closed or was never opened.
     */
    public final long getLength() {
        if (null != this.reader) {
            return this.reader.charsRead;
        }
        return -1L;
    }

    /**
     * Synchronized, so the flag and the parser stop happen together relative to other callers.
     */
    public final synchronized void cancel() {
        this.cancelled = true;
        if (null != this.parser) {
            this.parser.stop();
        }
    }
}
