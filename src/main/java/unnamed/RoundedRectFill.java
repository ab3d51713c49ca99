package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RoundedRectFill extends Renderable {
    private final int color;
    private final int arcWidth;
    private final int arcHeight;
    
    public RoundedRectFill(int color, int arcWidth, int arcHeight) {
        this.color = color;
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
    }

    /**
     * Fills a rounded rectangle, then covers the lower part with a plain rectangle so only the top
     * corners stay rounded.
     */
    public final void paint(int x, int y, int width, int height, Graphics g) {
        g.setColor(color);
        
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        
        // Square off the lower half of the rounded rectangle
        int lowerTop = height / 2;
        int lowerHeight = height / 2;
        // For odd heights one extra row is added so the fill reaches the bottom edge, e.g.
        // height 9 starts at offset 4 and fills 5 rows.
        if ((height & 1) == 1) lowerHeight++;
        
        g.fillRect(x, y + lowerTop, width, lowerHeight);
    }
}
