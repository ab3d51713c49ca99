/*
 * Places a container inline at the layout cursor. Its children are arranged with rowTop set to
 * this item's start x, the old rowTop is restored afterwards, and then the cursor moves past the
 * item.
 */
package unnamed;

public class FlowItem extends Container {
    public FlowItem(Container parent) {
        super(parent);
    }
    
    public final void arrange(LayoutBlock layout) {
        x = layout.posX;
        y = layout.posY;
        
        int rowTop = layout.rowTop;
        layout.rowTop = layout.posX;
        super.arrange(layout);
        layout.rowTop = rowTop;
    
        width = contentWidth();
        height = contentHeight();
        
        layout.posX = x + width;
        layout.expandToCover(this);
    }
}
