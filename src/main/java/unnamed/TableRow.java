package unnamed;

/**
 * Table row: its cells are laid out left to right from the row's top, then the line breaks.
 */
public final class TableRow extends Container {

    public TableRow(Container parent) {
        super(parent);
    }

    public void arrange(LayoutBlock layout) {
        // rowTop is the row's left edge. It is restored after the cells and becomes the start of
        // the next line.
        int margin = layout.rowTop;
        this.x = layout.posX;
        this.y = layout.posY;
        for (int i = 0; i < this.children.size(); ++i) {
            // Each cell starts at the row's top, even if the previous cell moved posY down.
            layout.posY = this.y;
            ((Element) this.children.elementAt(i)).arrange(layout);
        }
        this.width = contentWidth();
        this.height = contentHeight();
        layout.rowTop = margin;
        layout.posX = margin;
        // The next line starts below everything laid out so far.
        layout.posY = layout.contentHeight;
    }
}
