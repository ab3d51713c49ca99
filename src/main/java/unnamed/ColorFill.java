package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Background that fills the item's box with one colour.
 */
public final class ColorFill extends Renderable {
    private final int color;

    public ColorFill(int color) {
        this.color = color;
    }

    /**
     * Covers the whole box, including anything drawn there before.
     */
    public final void paint(int x, int y, int width, int height, Graphics g) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }
}
