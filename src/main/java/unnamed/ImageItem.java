package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text item that draws an image to the left of its text, with horizontalSpacing as the gap between
 * them. It takes focus (appearance mode 3).
 */
public class ImageItem extends MultiLineTextItem {
    public Image image;

    public ImageItem(String text, Image image, Style style) {
        super(null, text, 3, style);
        this.image = image;
    }

    public void measureContent(int firstLineWidth, int lineWidth) {
        if (image == null) {
            super.measureContent(firstLineWidth, lineWidth);
            return;
        }
        // Both line widths shrink by the image plus the gap so the text wraps beside it. A 32 px
        // image with a 4 px gap takes 36 px.
        int imageWidth = image.getWidth() + horizontalSpacing;
        super.measureContent(firstLineWidth - imageWidth, lineWidth - imageWidth);
        contentWidth += imageWidth;
        // The item is at least as tall as the image.
        if (contentHeight < image.getHeight()) {
            contentHeight = image.getHeight();
        }
    }

    public void paintContent(int x, int y, int left, int right, Graphics g) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            // x and left move together, so wrapped lines also start right of the image.
            x += image.getWidth() + horizontalSpacing;
            left += image.getWidth() + horizontalSpacing;
        }
        super.paintContent(x, y, left, right, g);
    }
}
