/*
 * A checkbox element that places itself as a 10-pixel square on the current layout row, draws a
 * cross when checked and a highlight-colored outline when focused, and exposes its state as "true"
 * or "false" text. arrange must run before paint, because paint uses the x, y, width and height
 * that arrange sets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckBox extends Element implements EditableChoice {

    private String name;
    /**
     * The constructor always overwrites this initial value.
     */
    public boolean checked = true;
    private boolean highlighted = false;

    /**
     * The value is the text form of checked. setCheckedFromText reads it back, and any other text,
     * null included, means unchecked.
     */
    public final String getValue() {
        if (checked) {
            return "true";
        } else {
            return "false";
        }
    }

    public final void setCheckedFromText(String text) {
        this.checked = "true".equals(text);
    }

    public CheckBox(Container parent, String name, boolean checked) {
        super(parent);
        this.name = name;
        this.checked = checked;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Focusing the box highlights it; unfocus removes the highlight.
     */
    public final boolean focus() {
        this.highlighted = true;
        // Always returns true, so the box accepts focus every time.
        return highlighted;
    }

    public final void unfocus() {
        this.highlighted = false;
    }

    public final void arrange(LayoutBlock layout) {
        x = layout.posX + 5;
        y = layout.posY + 3;
        width = 10;
        height = 10;
        // Advances the row cursor by width plus 5 px on each side, so the next element starts 20
        // px further right.
        layout.posX += width + 5 + 5;
    }

    public final void paint(Graphics graphics) {
        final int oldColor = graphics.getColor();
        // draw the "border"
        graphics.setColor(0, 0, 0);
        // For width 10 the border spans x-1 to x+10, one pixel outside the filled box.
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
        graphics.setColor(0xd3d3d3);
        graphics.fillRect(x, y, width, height);

        // draw line
        graphics.setColor(highlighted ? 0x203d69 : 0xd3d3d3);
        graphics.drawRect(x, y, width, height);

        // draw cross if checked
        if (checked) {
            graphics.setColor(0, 0, 0);
        } else {
            // Drawing the cross in the fill color hides it.
            graphics.setColor(0xd3d3d3);
        }

        // draw cross
        graphics.drawLine(x + 2, y + 2, x + width - 2, y + height - 2);
        graphics.drawLine(x + width - 2, y + 2, x + 2, y + height - 2);

        // restore color
        graphics.setColor(oldColor);
    }

    public final int getPreferredWidth() {
        // Matches the 20 px that arrange advances posX by.
        return width + 5 + 5;
    }

    public final int getPreferredHeight() {
        return height + 3 + 3;
    }
}
