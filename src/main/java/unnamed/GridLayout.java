package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * A container arranged in rows that have even columns
 */
public final class GridLayout extends Container {
    public GridLayout(Container parent) {
        super(parent);
    }

    /**
     * Rows start at the bottom of the content so far; rowTop is set from posX so wrapped content
     * returns to the grid's left edge.
     */
    public final void arrange(LayoutBlock layout) {
        layout.posY = layout.contentHeight;
        this.x = layout.posX;
        this.y = layout.posY;
        layout.rowTop = layout.posX;
        super.arrange(layout);

        alignRows();

        width = contentWidth();
        height = contentHeight();
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    /**
     * Assumes every row is a TableRow with at least as many children as the first row;
     * shorter rows throw on elementAt.
     */
    private void alignRows() {
        if (children.isEmpty()) {
            return;
        }

        int rowCount = childCount();
        int columnCount = ((TableRow) children.elementAt(0)).childCount();

        for (int i = 0; i < columnCount; ++i) {
            // the widest element in column i across all rows
            int maxWidth = maxColumnWidth(i);
            for (int j = 0; j < rowCount; ++j) {
                TableRow row = (TableRow) children.elementAt(j);
                FlowItem element = (FlowItem) row.children.elementAt(i);
                // Example: widths 30 and 42 in one column give a difference of 12 for the first,
                // which is widened and shifted 12, and every later cell in its row moves 12 as
                // well.
                int difference = maxWidth - element.width;
                if (difference > 0) {
                    element.width = maxWidth;
                    element.shift(difference);
                    row.width += difference;

                    // shift following children
                    for (int k = i + 1; k < columnCount; ++k) {
                        FlowItem followingElement = (FlowItem) row.children.elementAt(k);
                        followingElement.shift(difference);
                    }
                }
            }
        }
    }

    private int maxColumnWidth(int index) {
        int maxWidth = 0;
        for (int i = 0; i < childCount(); ++i) {
            TableRow row = (TableRow) children.elementAt(i);
            FlowItem element = (FlowItem) row.children.elementAt(index);
            if (maxWidth < element.width) {
                maxWidth = element.width;
            }
        }
        return maxWidth;
    }
}
