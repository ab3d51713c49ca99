package unnamed;

/**
 * Root of a page and its layout cursor. posX/posY is where the next element goes, rowTop the left
 * edge wrapped lines return to, availableWidth the right limit; contentHeight is the bottom of
 * everything laid out so far and contentWidth its widest extent. scrollX/scrollY are the
 * (negative) offsets the page is painted at.
 */
public final class LayoutBlock extends Container {
    public int posX;
    public int posY;
    public int rowTop;
    public int availableWidth;
    public int contentWidth;
    public int contentHeight;
    public int scrollX;
    public int scrollY;
    public String title;

    public LayoutBlock(int x, int y) {
        super(null);
        this.x = x;
        this.y = y;
    }

    /**
     * Horizontal scrolling is off: LEFT and RIGHT page up and down.
     */
    public static boolean scrollsHorizontally() {
        return false;
    }

    /**
     * Only grows. layoutChildren resets both extents before each pass.
     */
    public void expandToCover(Element e) {
        if (e.y + e.height > this.contentHeight) {
            this.contentHeight = e.y + e.height;
        }
        if (e.x + e.width > this.contentWidth) {
            this.contentWidth = e.x + e.width;
        }
    }

    public void layoutChildren() {
        // Each pass restarts at the block's own origin. contentHeight starts at y, so a break
        // before any content keeps posY at y.
        this.posX = this.rowTop = this.x;
        this.posY = this.contentHeight = this.y;
        // contentWidth is an absolute right edge (x + width), not a width measured from x.
        this.contentWidth = 0;
        for (int i = 0; i < this.children.size(); ++i) {
            ((Element) this.children.elementAt(i)).arrange(this);
        }
    }
}
