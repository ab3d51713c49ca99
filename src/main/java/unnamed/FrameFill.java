package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Background that draws a frame of borderWidth pixels in color around the box, filled with
 * fillColor when that is not 0.
 */
public final class FrameFill extends Renderable {
    private final int color;
    private final int fillColor;

    public FrameFill(int color, int fillColor, int borderWidth) {
        this.color = color;
        this.fillColor = fillColor;
        this.borderWidth = borderWidth;
    }

    public final void paint(int x, int y, int width, int height, Graphics g) {
        // 0 means no fill, so black cannot be used as a fill colour.
        if (fillColor != 0) {
            g.setColor(fillColor);
            g.fillRect(x, y, width, height);
        }
        g.setColor(color);
        for (int i = 0; i < borderWidth; i++) {
            // Each ring is 1 px inside the one before; with width 10 and borderWidth 2 the rings
            // are 10 and 8 px wide.
            g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
        }
    }
}
