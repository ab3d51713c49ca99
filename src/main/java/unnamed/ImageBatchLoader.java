package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Fetches the images of the laid-out page one after the other in a thread of its own and repaints
 * the page when done.
 */
public final class ImageBatchLoader implements Runnable {
    public boolean loading = false;
    public Vector items = new Vector();
    private boolean cancelled = false;

    public void addItem(ImageElement item) {
        this.items.addElement(item);
    }

    public int size() {
        return this.items.size();
    }

    public synchronized void loadImages() {
        // loading keeps a second thread from starting while one runs; once cancelled, this loader
        // never starts again.
        if (this.loading || this.cancelled || this.items.isEmpty()) {
            return;
        }
        this.loading = true;
        new Thread(this).start();
    }

    public void cancel() {
        this.cancelled = true;
    }

    public void run() {
        try {
            // The size is read again on each pass through the loop, so items added while loading
            // are picked up too.
            for (int i = 0; i < this.items.size() && !this.cancelled; ++i) {
                ImageElement item = (ImageElement) this.items.elementAt(i);
                // Items that already hold an image or have no src are skipped, so a later pass
                // fetches only what is missing.
                if (item.image == null && item.src != null) {
                    item.image = load(Net.resolveUrl(item.src));
                }
            }
        } catch (Exception e) {
            // the list was cleared for a new layout; that layout loads again
        }
        // Cleared before the refresh, so loadImages is not refused once this pass is over.
        this.loading = false;
        Browser browser = Browser.getInstance();
        if (!this.cancelled && browser != null) {
            browser.refresh(false);
        }
    }

    private Image load(String url) {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            if (url.startsWith("file:///")) {
                in = getClass().getResourceAsStream(url.substring(7));
            } else {
                connection = Net.openConnection(Net.encodeSpaces(url));
                in = connection.openInputStream();
            }
            return Image.createImage(in);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
