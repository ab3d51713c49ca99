package unnamed;

public final class IndentedNode extends Container {

    public IndentedNode(Container parent) {
        super(parent);
    }

    public final void arrange(LayoutBlock layout) {
        // beginning from margin, indented by 5 pixels
        layout.rowTop += 5;
        layout.posX = layout.rowTop;
        this.startX = layout.posX;
        this.startY = layout.posY;

        super.arrange(layout);

        this.blockWidth = this.contentWidth();
        this.blockHeight = this.contentHeight();
        layout.rowTop -= 5;
    }
}
