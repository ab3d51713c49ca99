/*
 * Form submit button that lays itself out as a padded box at the layout cursor, paints its label
 * with a border whose colour shows focus, and on submit navigates to the form's base URL plus the
 * query built from the form's fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Submit button: submit() loads the form's action with the query built from its fields.
 */
public final class Button extends Element implements Choice {
    private UrlQueryBuilder form;
    private String name;
    private String value;
    private boolean focused = false;

    public Button(Container parent, UrlQueryBuilder form, String name, String value) {
        super(parent);
        this.form = form;
        this.name = name;
        this.value = value;
    }

    /**
     * Does nothing without a form; otherwise baseUrl and buildQuery's result are joined directly,
     * with no separator added here.
     */
    public void submit() {
        if (this.form != null) {
            Browser.getInstance().navigate(this.form.baseUrl + this.form.buildQuery(), true, false);
        }
    }

    /**
     * The width pads the label by 4 pixels on each side and the height by 2 above and below, which
     * matches where paint draws the text.
     */
    public void arrange(LayoutBlock layout) {
        this.width = this.font.stringWidth(this.value) + 8;
        this.height = this.font.getHeight() + 4;
        this.x = layout.posX + 2;
        this.y = layout.posY;
        // Example: availableWidth 100, posX 70 and width 40 give x 72, and 112 exceeds 100, so
        // unless posX is at rowTop the button wraps to rowTop+2 at contentHeight.
        if (this.x + this.width > layout.availableWidth && layout.posX > layout.rowTop) {
            this.x = layout.rowTop + 2;
            this.y = layout.contentHeight;
        }
        // The cursor moves past the button plus a 2-pixel gap, and posY follows it so later inline
        // elements share its row.
        layout.posX = this.x + this.width + 2;
        layout.posY = this.y;
        layout.expandToCover(this);
    }

    public void paint(Graphics g) {
        g.setColor(0xd3d3d3);
        g.fillRect(this.x, this.y, this.width, this.height);
        g.setColor(this.focused ? 0x203d69 : 0);
        g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
        g.setColor(0);
        g.setFont(this.font);
        g.drawString(this.value, this.x + 4, this.y + 2, Graphics.TOP | Graphics.LEFT);
    }

    public boolean focus() {
        this.focused = true;
        return true;
    }

    public void unfocus() {
        this.focused = false;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
