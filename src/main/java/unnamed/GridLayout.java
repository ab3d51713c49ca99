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
     * Rows start at gridTop; rowTop is set from posX so wrapped content returns to the grid's left
     * edge.
     */
    public final void arrange(LayoutBlock parent) {
        parent.posY = parent.contentHeight;
        this.x = parent.posX;
        this.y = parent.posY;
        parent.rowTop = parent.posX;
        super.arrange(parent);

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
        int firstRow = 0;
        TableRow row0 = (TableRow) children.elementAt(firstRow);
        int columnCount = row0.childCount();

        for (int i = 0; i < columnCount; ++i) {
            // Despite its name this is the widest element in column i across all rows.
            int maxWidth = maxRowHeight(i);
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

    private int maxRowHeight(int index) {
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
