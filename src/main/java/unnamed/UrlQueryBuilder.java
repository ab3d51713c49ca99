/*
 * Lays out its children inside a box inset three pixels on each side, and keeps Choice parameters,
 * added in order by addParam, that buildQuery joins into a GET query string; baseUrl is stored but
 * not read by buildQuery.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * GET query parameter builder.
 */
public final class UrlQueryBuilder
	extends Container {

    public String baseUrl = null;
    private Vector params;

    public UrlQueryBuilder(Container parent, String baseUrl) {
        super(parent);
		this.baseUrl = baseUrl;
        params = new Vector();
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    public final void arrange(LayoutBlock layout) {
        layout.posX += 3;
        x = layout.posX;
        y = layout.posY;
        layout.posY += 4;
        layout.posX += 3;
        layout.rowTop = layout.posX;
        super.arrange(layout);

        width = contentWidth() + 3 + 3;
        height = contentHeight();

        // Undoes both 3-pixel steps: starting at posX 10, x is 13, content starts at 16, and
        // rowTop and posX return to 10 for what follows.
        layout.rowTop -= 6;
        layout.posX = layout.rowTop;
        layout.expandToCover(this);
    }

    /**
     * Each parameter gives name=value; the trailing '&' is removed. With no parameters the result
     * is just "?".
     */
    public final String buildQuery() {
        StringBuffer b = new StringBuffer();
        b.append('?');
        for (int i = 0; i < params.size(); ++i) {
            Choice param = (Choice)(params.elementAt(i));
            // With params a=1 and b=2 the buffer reads ?a=1&b=2& before the last character is
            // dropped.
            b.append(param.getName()).append('=').append(param.getValue()).append('&');
        }
        if (b.charAt(b.length() - 1) == '&') {
            b.deleteCharAt(b.length() - 1);
        }
        return b.toString();
    }


    public final void addParam(final Choice param) {
        params.addElement(param);
    }
}
