package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RoundedRectFill extends Renderable {
    private final int color;
    private final int arcWidth;
    private final int arcHeight;
    
    public RoundedRectFill(int color, int width, int height) {
        this.color = color;
        arcWidth = width;
        arcHeight = height;
    }

    /**
     * Fills a rounded rectangle, then covers the lower part with a plain rectangle so only the top
     * corners stay rounded.
     */
    public final void paint(int row, int col, int width, int height, Graphics g) {
        g.setColor(color);
        
        g.fillRoundRect(row, col, width, height, arcWidth, arcHeight);
        
        // Square off the lower half of the rounded rectangle
        int w = height / 2;
        int h = height / 2;
        // For odd heights one extra row is added so the fill reaches the bottom edge, e.g.
        // height 9 starts at offset 4 and fills 5 rows.
        if ((height & 1) == 1) h++;
        
        g.fillRect(row, col + w, width, h);
    }
}
