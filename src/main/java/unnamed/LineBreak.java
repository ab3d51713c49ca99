package unnamed;

/**
 * Line break: the cursor goes to the left margin below everything laid out so far.
 */
public final class LineBreak extends Element {

    public LineBreak(Container parent) {
        super(parent);
    }

    public void arrange(LayoutBlock layout) {
        layout.posX = layout.rowTop;
        // Goes below the lowest element so far, so two breaks in a row add no blank line.
        layout.posY = layout.contentHeight;
        this.x = layout.posX;
        this.y = layout.posY;
    }
}
