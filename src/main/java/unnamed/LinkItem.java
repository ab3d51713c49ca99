package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Link around its child elements. When focused it outlines every line the children cover. getValue
 * returns href.
 */
public final class LinkItem
    extends Container
    implements Choice {

    private boolean highlighted = false;
    public String href = null;
	public boolean external = false;
	private ComponentList bounds;
	
    public LinkItem(Container parent, String href, boolean external) {
        super(parent);
		this.href = href;
		this.external = external;
		this.color = 0x0000dd;
		
		bounds = new ComponentList(1);
    }

	public final void relayout() {
		super.relayout();
		// arrange only appends to bounds, so the list has to be emptied here before each new
		// layout.
		bounds.clear();
	}
	
    /**
     * Sets highlighted to true and always returns true; the navigator calls it to give focus.
     */
    public final boolean focus() {
        return highlighted = true;
    }

    public final void unfocus() {
        highlighted = false;
    }

    public final void arrange(LayoutBlock layout) {
		// The cursor position is taken before the children are arranged. The top may then move
		// down to the first child if it wrapped.
		x = layout.posX;
		y = layout.posY;
        super.arrange(layout);
		
		// With no children the bounds list stays empty, so nothing is outlined.
		if (children.size() > 0) {
			// Align the top with the first child
			if (y != ((Element)children.firstElement()).y) {
				y = ((Element)children.firstElement()).y;
			}
			collectBounds(children);
		}

		width = contentWidth();
		height = contentHeight();
    }
	
	/**
	 * Collects the outline rectangles of the child elements, line by line.
	 */
	private void collectBounds(Vector children) {
		// Builds one rectangle per line: an element to the right of the current run extends it,
		// otherwise the run is closed and a new one starts.
		Element curr = (Element)children.firstElement();
		if (curr instanceof Container) {
			// Also collect the child elements of a nested container
			collectBounds(((Container)curr).children);
		}
		// Outline starts 2 pixels left and 1 pixel above the element.
		int left = curr.x - 2;
		int right = curr.x + curr.width;
		int top = curr.y - 1;
		int bottom = curr.y + curr.height - 1;
		for (int i = 1; i < children.size(); ++i) {
			curr = (Element)children.elementAt(i);
			if (curr instanceof Container) {
				// Add the child elements instead of their container
				collectBounds(((Container)curr).children);
			} else {
				if (right <= curr.x) {
					right = curr.x + curr.width;
					if (bottom < curr.y + curr.height)// Take the larger
						bottom = curr.y + curr.height;
				} else {
					bounds.add(new Rect(left, top, right, bottom));
					left = curr.x - 2;
					right = curr.x + curr.width;
					top = curr.y - 1;
					bottom = top + curr.height;
				}
			}
		}
		// Closes the last run unless the last child was a container, whose runs were already added
		// in recursion.
		if (!(curr instanceof Container)) {
			bounds.add(new Rect(left, top, right, bottom));
		}
	}

    public final void paint(Graphics g) {
        super.paint(g);
		
		if (highlighted) {
            g.setColor(0x000000);
			for (int i = 0; i < bounds.size; ++i) {
				Rect rect = (Rect)bounds.get(i);
				// drawRect takes a width and height, hence right - left and bottom - top.
				g.drawRect(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
			}
        }
    }
    
    
	/**
	 * Choice items return the parameter name and the
	 * selected value.
	 */
	public final String getName() {
		// Always null, so a LinkItem in a query builds "null=value".
		return null;
	}
	
	/**
	 * The query pairs this href with the null name.
	 */
	public final String getValue() {
		return href;
	}
}
