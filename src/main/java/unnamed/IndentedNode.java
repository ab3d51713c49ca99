/*
 * A container placed 5 pixels to the right of its parent's row start; it raises rowTop while its
 * children are arranged and lowers it again afterwards, so nested lists indent further at each
 * level.
 */
package unnamed;

public final class IndentedNode extends Container {

    public IndentedNode(Container parent) {
        super(parent);
    }

    public final void arrange(LayoutBlock layout) {
        // beginning from margin, indented by 5 pixels
        layout.rowTop += 5;
        layout.posX = layout.rowTop;
        this.x = layout.posX;
        this.y = layout.posY;

        super.arrange(layout);

        this.width = this.contentWidth();
        this.height = this.contentHeight();
        layout.rowTop -= 5;
    }
}
