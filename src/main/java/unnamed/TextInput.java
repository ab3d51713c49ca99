/*
 * Holds one named form value and lays it out as a box at most 100 pixels wide, placed after the
 * cursor or on a new line at the row's left margin. Painting draws the value cut from its end to
 * fit the box, and focus only changes the border colour.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text input of a form; constraints are the TextField constraints the InputBox edits it with. A
 * hidden input (visible false) takes no room and no focus but is still sent.
 */
public final class TextInput extends Element implements EditableChoice {
    private String name;
    public String value;
    public int constraints;
    public boolean visible = true;
    private boolean focused = false;

    public TextInput(Container parent, String name, String value, int constraints) {
        super(parent);
        this.name = name;
        // A null value becomes "", so painting and fitToWidth never get null.
        this.value = value == null ? "" : value;
        this.constraints = constraints;
    }

    public TextInput(Container parent, String name, String value, int constraints, boolean visible) {
        this(parent, name, value, constraints);
        this.visible = visible;
    }

    /**
     * Cuts s from the end until it fits px pixels.
     */
    public static String fitToWidth(Font font, String s, int px) {
        int n = s.length();
        // The n > 0 guard gives "" when even the first character is wider than px.
        while (n > 0 && font.substringWidth(s, 0, n) > px) {
            --n;
        }
        return s.substring(0, n);
    }

    public void arrange(LayoutBlock layout) {
        if (!this.visible) {
            return;
        }
        // For example, availableWidth 176 and rowTop 10 give min(100, 162) = 100.
        this.width = Math.min(100, layout.availableWidth - layout.rowTop - 4);
        this.height = this.font.getHeight() + 3;
        this.x = layout.posX + 2;
        this.y = layout.posY;
        // If the right edge would pass the available width, the box moves to the row's left
        // margin, below everything laid out so far.
        if (this.x + this.width > layout.availableWidth) {
            this.x = layout.rowTop + 2;
            this.y = layout.contentHeight;
        }
        // Leaves a 2-pixel gap before the next element on the line.
        layout.posX = this.x + this.width + 2;
        layout.posY = this.y;
        layout.expandToCover(this);
    }

    public void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        g.setColor(0xffffff);
        g.fillRect(this.x, this.y, this.width, this.height);
        g.setColor(this.focused ? 0x203d69 : 0);
        g.drawRect(this.x, this.y, this.width, this.height);
        g.setFont(this.font);
        g.drawString(fitToWidth(this.font, this.value, this.width - 4), this.x + 2, this.y + 2, Graphics.TOP | Graphics.LEFT);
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
