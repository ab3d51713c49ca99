package unnamed;

public class FlowItem extends Container {
    public FlowItem(Container parent) {
        super(parent);
    }
    
    /**
     * Lays children out left to right from the current position and then advances posX past this
     * item's width.
     */
    public final void arrange(LayoutBlock layoutContext) {
        x = layoutContext.posX;
        y = layoutContext.posY;
        
        // rowTop is temporarily set to this item's left edge so wrapped children return to it, and
        // is restored afterwards.
        int rowTop = layoutContext.rowTop;
        layoutContext.rowTop = layoutContext.posX;
        super.arrange(layoutContext);
        layoutContext.rowTop = rowTop;
    
        width = contentWidth();
        height = contentHeight();
        
        layoutContext.posX = x + width;
        layoutContext.expandHeight(this);
    }
}
