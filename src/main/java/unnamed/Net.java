/*
 * Helpers for page URLs: resolveUrl makes a link absolute against the navigation history's current
 * page, encodeSpaces percent-encodes spaces, and openConnection opens an HTTP connection through
 * Connector.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Net {

    /**
     * Makes a link absolute against the current page; a link with a scheme comes back unchanged.
     */
    public static String resolveUrl(String link) {
        int colon = link.indexOf(':');
        int slash = link.indexOf('/');
        String base = NavigationHistory.getInstance().current();
        // A colon before any slash marks a scheme, as in mailto:x; with no current page there is
        // nothing to resolve against.
        if ((colon > 0 && (slash == -1 || colon < slash)) || base == null) {
            return link;
        }
        int hostStart = base.indexOf("//") + 2;
        int hostEnd = hostStart;
        while (hostEnd < base.length() && "/?#".indexOf(base.charAt(hostEnd)) == -1) {
            ++hostEnd;
        }
        if (link.startsWith("/")) {
            return base.substring(0, hostEnd) + link;
        }
        int query = base.indexOf('?', hostEnd);
        String path = query == -1 ? base : base.substring(0, query);
        if (link.startsWith("?")) {
            return path + link;
        }
        int dir = path.lastIndexOf('/');
        if (dir < hostEnd) {
            return path.substring(0, hostEnd) + "/" + link;
        }
        return path.substring(0, dir + 1) + link;
    }

    public static String encodeSpaces(String url) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < url.length(); ++i) {
            char c = url.charAt(i);
            if (c == ' ') {
                b.append("%20");
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    public static HttpConnection openConnection(String url) throws IOException {
        return (HttpConnection) Connector.open(url);
    }
}
