package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image of the page. Until the ImageBatchLoader sets the image a frame with the alt text stands in
 * its place; width and height come from the tag, else from the image or the alt text.
 */
public final class ImageElement extends Element {
    public String alt;
    public String src;
    public Image image;
    private int givenWidth;
    private int givenHeight;

    public ImageElement(Container parent, String alt, String src, int width, int height) {
        super(parent);
        // A null alt becomes "", so stringWidth and drawString always get a string.
        this.alt = alt == null ? "" : alt;
        this.src = src;
        this.givenWidth = width;
        this.givenHeight = height;
    }

    public void arrange(LayoutBlock layout) {
        if (this.image == null) {
            // Registers again on every layout until an image has been set.
            Browser.getInstance().addImage(this);
        }
        // A size from the tag wins over the image's own. Without either, the alt text gets 2 px on
        // each side, so 40 px of text gives 44.
        this.width = this.givenWidth > 0 ? this.givenWidth : this.image != null ? this.image.getWidth() : this.font.stringWidth(this.alt) + 4;
        this.height = this.givenHeight > 0 ? this.givenHeight : this.image != null ? this.image.getHeight() : this.font.getHeight() + 4;
        this.x = layout.posX;
        this.y = layout.posY;
        // an image that does not fit goes to the next line
        if (this.x + this.width > layout.availableWidth && this.x > layout.rowTop) {
            this.x = layout.rowTop;
            this.y = layout.contentHeight;
            layout.posY = this.y;
        }
        layout.posX = this.x + this.width;
        layout.expandToCover(this);
    }

    public void paint(Graphics g) {
        if (this.image != null) {
            g.drawImage(this.image, this.x, this.y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x808080);
            // width - 1 and height - 1 keep the frame inside the element's box.
            g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
            g.setFont(this.font);
            g.drawString(this.alt, this.x + 2, this.y + 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
