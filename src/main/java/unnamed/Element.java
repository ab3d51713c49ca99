package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Leaf of a page: a box in page coordinates with the font and colours it inherits from its parent.
 * arrange places it at the layout cursor; -1 as backgroundColor means no background.
 */
public class Element {
    public int x;
    public int y;
    public int width;
    public int height;
    public Font font;
    public int color;
    public int backgroundColor;

    public Element(Container parent) {
        // Font and colours are copied once here; reassigning the parent's fields later does not
        // reach this element.
        if (parent != null) {
            this.font = parent.font;
            this.color = parent.color;
            this.backgroundColor = parent.backgroundColor;
        } else {
            // A root gets the default font, black text and no background.
            this.font = Font.getDefaultFont();
            this.color = 0;
            this.backgroundColor = -1;
        }
    }

    public void arrange(LayoutBlock layout) {
    }

    public void paint(Graphics g) {
    }

    public void shift(int dx) {
        this.x += dx;
    }

    public void relayout() {
    }
}
