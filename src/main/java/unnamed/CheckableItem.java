/*
 * Adds a selection mark to a text-and-image item when it belongs to an exclusive or multiple
 * choice: a radio disc, or a box that is crossed when selected. measureContent must run first. It
 * builds the icons, reserves a column to their left by shrinking the widths handed to the
 * superclass and widening the result, and pads the height to the icon's. paintContent then draws
 * the current icon and shifts the text by that column and padding. The icon images are static, so
 * every instance shares the first drawings.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckableItem extends ImageItem {
    private static Image checkedRadioIcon;
    private static Image uncheckedRadioIcon;
    private static Image crossedBoxIcon;
    private static Image boxIcon;
    private boolean isCheckBox;
    private Image selectedIcon;
    private Image unselectedIcon;
    public boolean selected;
    private Image currentIcon;
    private int iconWidth;
    private int extraHeight;
    private boolean hasIcon;
    private int iconColor;
    private boolean noUnselectedIcon;
    
    public CheckableItem(String text, Image icon, int mode, Style style) {
        super(text, icon, style);
        // Any other mode, such as IMPLICIT, leaves hasIcon false, and the item then lays out and
        // paints as a plain ImageItem.
        hasIcon = (mode == Choice.EXCLUSIVE) || (mode == Choice.MULTIPLE);
        isCheckBox = mode == Choice.MULTIPLE;
    }

    public final void measureContent(int firstLineWidth, int lineWidth) {
        if (!hasIcon) {
            super.measureContent(firstLineWidth, lineWidth);
            return;
        }
        
        // Initialize the appropriate icons
        if (selectedIcon == null) selectedIcon = createSelectedIcon();
        // When noUnselectedIcon is set, no unselected icon is built and its size is ignored in the
        // width and height steps below.
        if (unselectedIcon == null && noUnselectedIcon == false) {
            unselectedIcon = createUnselectedIcon();
        }
        
        // Calculate width that the icon column must occupy
        int maxWidth = selectedIcon.getWidth();
        if (!noUnselectedIcon) {
            if (unselectedIcon.getWidth() > maxWidth) {
                maxWidth = unselectedIcon.getWidth();
            }
        }
        // The icon column is the wider icon plus horizontalSpacing as a gap, e.g. a 12-pixel box
        // with horizontalSpacing 2 reserves 14 pixels.
        iconWidth = maxWidth + horizontalSpacing;
        
        // Calculate height with potentially taller icons
        int maxHeight = selectedIcon.getHeight();
        if (!noUnselectedIcon) {
            if (unselectedIcon.getHeight() > maxHeight) {
                maxHeight = unselectedIcon.getHeight();
            }
        }

        // Delegate the placement of text to our superclass
        super.measureContent(firstLineWidth - iconWidth, lineWidth - iconWidth);
        // The text was laid out in the narrower space, so the reported width adds the column back:
        // firstLineWidth 100 with iconWidth 14 gives the text 86 pixels, then the width grows by
        // 14.
        contentWidth += iconWidth;

        // When the text is shorter than the icon, the height rises to the icon's and extraHeight
        // keeps the gap for painting: text 9 pixels tall beside a 12-pixel icon gives extraHeight
        // 3 and contentHeight 12.
        if (contentHeight < maxHeight) {
            extraHeight = maxHeight - contentHeight;
            contentHeight = maxHeight;
        } else {
            extraHeight = 0;
        }

        // Show the icon for the current state
        currentIcon = selected ? selectedIcon : unselectedIcon;
    }

    /**
     * Each icon is drawn only on first request and cached in a static field, in the iconColor of
     * the instance that asks first. The box has a two-pixel outline with both diagonals; the radio
     * is a white disc on a filled square with a smaller dot.
     */
    private Image createSelectedIcon() {
        Graphics g;

        if (isCheckBox) {
            if (crossedBoxIcon == null) {
                crossedBoxIcon = Image.createImage(12, 12);
                g = crossedBoxIcon.getGraphics();
                g.setColor(iconColor);
                g.drawRect(0, 0, 11, 11);
                g.drawRect(1, 1, 9, 9);
                g.drawLine(0, 0, 11, 11);
                g.drawLine(11, 0, 0, 11);
            }
            return crossedBoxIcon;
        } else {
            if (checkedRadioIcon == null) {
                checkedRadioIcon = Image.createImage(11, 11);
                g = checkedRadioIcon.getGraphics();
                g.setColor(iconColor);
                g.fillRect(0, 0, 12, 12);
                g.setColor(0xffffff);
                g.fillArc(1, 1, 9, 9, 0, 360);
                g.setColor(iconColor);
                g.fillArc(3, 3, 5, 5, 0, 360);
            }
            return checkedRadioIcon;
        }
    }
    
    /**
     * Draws the same shapes as createSelectedIcon without the cross or the dot, and also caches
     * them statically.
     */
    private Image createUnselectedIcon() {
        Graphics g;
        
        if (isCheckBox) {
            if (boxIcon == null) {
                boxIcon = Image.createImage(12, 12);
                g = boxIcon.getGraphics();
                g.setColor(iconColor);
                g.drawRect(0, 0, 11, 11);
                g.drawRect(1, 1, 9, 9);
            }
            return boxIcon;
        } else {
            if (uncheckedRadioIcon == null) {
                uncheckedRadioIcon = Image.createImage(11, 11);
                g = uncheckedRadioIcon.getGraphics();
                g.setColor(iconColor);
                g.fillRect(0, 0, 12, 12);
                g.setColor(0xffffff);
                g.fillArc(1, 1, 9, 9, 0, 360);
            }
            return uncheckedRadioIcon;
        }
    }

    public final void paintContent(int x, int y, int left, int right, Graphics g) {
        if (hasIcon) {
            if (currentIcon != null) {
                g.drawImage(currentIcon, x, y, Graphics.TOP | Graphics.LEFT);
            }
            // The column and padding are applied even when no icon is available, so the text still
            // lines up with the measured size.
            x += iconWidth;
            left += iconWidth;
            y += extraHeight;
        }
        super.paintContent(x, y, left, right, g);
    }

    public final void applyStyle(Style style) {
        super.applyStyle(style);
    }
    
    public final void setSelected(boolean value) {
        selected = value;
        // Icons are null until measureContent has run, so nothing is drawn for a state change made
        // before layout.
        currentIcon = value ? selectedIcon : unselectedIcon;
    }

    public final void toggle() {
        setSelected(!selected);
    }
}
