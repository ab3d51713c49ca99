package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The root menu: its items as a grid of three columns or, with '*', as a list; the item under the
 * cursor is drawn with its image and text image, the others with their inactive image.
 */
public final class CarouselView extends ListMenu {
    private int screenWidth;
    private int bottom;

    public CarouselView(int screenWidth, int screenHeight, int itemX, Vector items, MainMenu menu) {
        this.menu = menu;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.marginX = itemX;
        // Items are drawn above screenHeight - 27.
        this.bottom = screenHeight - 27;
        setItems(items, 0);
        // Starts as the first label; paint replaces it with the label under the cursor.
        selectedItem = labels[0];
    }

    public final void paint(Graphics g) {
        g.setFont(AppCore.titleFont);
        g.setColor(0, 0, 0);
        g.drawString(title, screenWidth / 2, 32, Graphics.HCENTER | Graphics.TOP);
        int top = 34 + AppCore.titleFont.getHeight();
        // Rows share the height between the title and bottom equally; any remainder is left empty.
        int rowHeight = (bottom - top) / visibleCount;
        int cellWidth = screenWidth / pageSize;
        g.setFont(AppCore.menuFont);
        // Only the visible rows from scrollOffset are drawn, never past itemLimit.
        for (int row = scrollOffset; row < scrollOffset + visibleCount && row < itemLimit; row++) {
            for (int column = 0; column < pageSize; column++) {
                // Items are stored row by row: with pageSize 3, row 2 column 1 is item 7.
                int item = row * pageSize + column;
                // The last row may be only partly filled.
                if (item >= itemCount) {
                    break;
                }
                boolean selected = row == selectedIndex && column == subIndex;
                if (selected) {
                    selectedItem = labels[item];
                }
                // An item with no inactive image uses its normal one.
                Image image = selected || inactiveImages[item] == null ? normalImages[item] : inactiveImages[item];
                int x = isList ? marginX : column * cellWidth + cellWidth / 2;
                int y = top + (row - scrollOffset) * rowHeight;
                int anchor = isList ? Graphics.LEFT | Graphics.TOP : Graphics.HCENTER | Graphics.TOP;
                if (image != null) {
                    g.drawImage(image, x, y, anchor);
                    // the text goes beside the image in a list, under it in the grid
                    if (isList) {
                        x += image.getWidth() + 4;
                    } else {
                        y += image.getHeight();
                    }
                }
                if (selected && textImages[item] != null) {
                    g.drawImage(textImages[item], x, y, anchor);
                } else {
                    g.setColor(selected ? 0xFFFFFF : 0);
                    g.drawString(labels[item], x, y, anchor);
                }
            }
        }
    }
}
