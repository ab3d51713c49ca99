/*
 * Page node that owns child elements and passes layout, painting, horizontal shifts and relayout
 * down to them in insertion order. arrange first lets each child place itself against the shared
 * LayoutBlock. It then takes the smallest child x and y as its own origin and the children's
 * furthest right and bottom edges as its size, so its box is the children's bounding box. Font
 * changes apply to this container, and children created after them inherit them through Element's
 * constructor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Element holding child elements. arrange lays out the children and then takes their bounding box
 * as its own; subclasses place themselves before and after calling it.
 */
public class Container extends Element {
    public Vector children = new Vector();

    public Container(Container parent) {
        super(parent);
    }

    public int childCount() {
        return this.children.size();
    }

    /**
     * Only elements are kept; anything else (an option value, null) is ignored.
     */
    public void add(Object child) {
        if (child instanceof Element) {
            this.children.addElement(child);
        }
    }

    /**
     * Style bits are added with OR, so bold and then italic gives bold italic; nothing here
     * removes a style.
     */
    public void addFontStyle(int style) {
        this.font = Font.getFont(this.font.getFace(), this.font.getStyle() | style, this.font.getSize());
    }

    public void setFontSize(int size) {
        this.font = Font.getFont(this.font.getFace(), this.font.getStyle(), size);
    }

    public void arrange(LayoutBlock layout) {
        int n = this.children.size();
        // With no children the previous x, y, width and height are left as they were.
        if (n == 0) {
            return;
        }
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        // Children are arranged in order because each one moves the shared layout cursor that the
        // next one starts from.
        for (int i = 0; i < n; ++i) {
            Element e = (Element) this.children.elementAt(i);
            e.arrange(layout);
            left = Math.min(left, e.x);
            top = Math.min(top, e.y);
        }
        this.x = left;
        this.y = top;
        // Width and height must be computed after x and y are set, since both are measured from
        // them.
        this.width = contentWidth();
        this.height = contentHeight();
    }

    /**
     * Right edge of the children, relative to x.
     */
    public int contentWidth() {
        // Starting from x keeps the result at 0 or above.
        int right = this.x;
        for (int i = 0; i < this.children.size(); ++i) {
            Element e = (Element) this.children.elementAt(i);
            right = Math.max(right, e.x + e.width);
        }
        return right - this.x;
    }

    /**
     * Bottom edge of the children, relative to y.
     */
    public int contentHeight() {
        int bottom = this.y;
        for (int i = 0; i < this.children.size(); ++i) {
            Element e = (Element) this.children.elementAt(i);
            bottom = Math.max(bottom, e.y + e.height);
        }
        return bottom - this.y;
    }

    public void paint(Graphics g) {
        // The background is filled first so the children paint over it; -1 means no background.
        if (this.backgroundColor != -1) {
            g.setColor(this.backgroundColor);
            g.fillRect(this.x, this.y, this.width, this.height);
        }
        for (int i = 0; i < this.children.size(); ++i) {
            ((Element) this.children.elementAt(i)).paint(g);
        }
    }

    public void shift(int dx) {
        // Children are moved as well, since their coordinates are page positions, not offsets from
        // the container.
        super.shift(dx);
        for (int i = 0; i < this.children.size(); ++i) {
            ((Element) this.children.elementAt(i)).shift(dx);
        }
    }

    public void relayout() {
        for (int i = 0; i < this.children.size(); ++i) {
            ((Element) this.children.elementAt(i)).relayout();
        }
    }
}
