/*
 * Draws a black horizontal line as a layout element that takes the whole available width, starts 3
 * pixels below the current content height, and is 7 pixels tall.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Separator extends Element {

    private static short SPACING = 3;

    public Separator(Container parent) {
        super(parent);
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawLine(this.x, this.y, this.width, this.y);
    }

    public final void arrange(LayoutBlock layout) {
        this.y = layout.contentHeight + SPACING;
        this.x = 0;
        this.height = SPACING * 2 + 1;
        this.width = layout.availableWidth;
        layout.expandToCover(this);
        layout.posY += this.height;
    }
}
