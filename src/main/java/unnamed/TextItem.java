/*
 * Wraps text so that the first line fits the room left after the cursor and later lines fit the
 * full width from the left margin. The first line's x is kept apart from the box x so that each
 * line is drawn in its own place. After layout the cursor sits just past the end of the last line,
 * so the next element continues on that line.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Run of text. The first line starts at the cursor, later lines at the left margin; the box covers
 * all lines.
 */
public final class TextItem extends Element {
    public String text;
    private String[] lines;
    private int firstX;

    public TextItem(Container parent, String text) {
        super(parent);
        this.text = text;
    }

    public void arrange(LayoutBlock layout) {
        this.lines = TextWrap.wrap(this.text, this.font, layout.availableWidth - layout.posX, layout.availableWidth - layout.rowTop);
        int lineHeight = this.font.getHeight();
        int last = this.lines.length - 1;
        this.firstX = layout.posX;
        this.y = layout.posY;
        this.height = this.lines.length * lineHeight;
        // This needs wrap to return at least one line.
        int lastWidth = this.font.stringWidth(this.lines[last]);
        if (last == 0) {
            this.x = this.firstX;
            this.width = lastWidth;
            layout.posX += lastWidth;
        } else {
            this.x = layout.rowTop;
            this.width = this.firstX - this.x + this.font.stringWidth(this.lines[0]);
            for (int i = 1; i <= last; ++i) {
                this.width = Math.max(this.width, this.font.stringWidth(this.lines[i]));
            }
            layout.posX = this.x + lastWidth;
            // posY ends at the top of the last line, not below it.
            layout.posY += last * lineHeight;
        }
        layout.expandToCover(this);
    }

    public void paint(Graphics g) {
        g.setFont(this.font);
        g.setColor(this.color);
        int lineHeight = this.font.getHeight();
        for (int i = 0; i < this.lines.length; ++i) {
            g.drawString(this.lines[i], i == 0 ? this.firstX : this.x, this.y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void shift(int dx) {
        super.shift(dx);
        // firstX is kept apart from x, so it must move too, or the first line is drawn at its old
        // place.
        this.firstX += dx;
    }
}
