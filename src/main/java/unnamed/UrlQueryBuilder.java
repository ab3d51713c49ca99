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

    public final void arrange(LayoutBlock state) {
        // Adds 3 pixels of padding on each side; the 6 is taken back from rowTop after arranging
        // children.
        state.posX += 3;
        x = state.posX;
        y = state.posY;
        state.posY += 4;
        state.posX += 3;
        state.rowTop = state.posX;
        super.arrange(state);

        width = contentWidth() + 3 + 3;
        height = contentHeight();

        state.rowTop -= 6;
        state.posX = state.rowTop;
        state.expandHeight(this);
    }

    /**
     * Each parameter gives name=value; the trailing '&' is removed. With no parameters the result
     * is just "?".
     */
    public final String buildQuery() {
        StringBuffer b = new StringBuffer();
        b.append('?');
        for (int i = 0; i < params.size(); ++i) {
            Choice curr = (Choice)(params.elementAt(i));
            String label = curr.getName();
            String hint = curr.getValue();
            b.append(label).append('=').append(hint).append('&');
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
