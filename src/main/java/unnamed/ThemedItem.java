package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * Base for items that lay themselves out once and cache width and height until layoutValid is
 * cleared; setLabel, applyStyle and invalidateParents clear it.
 */
public abstract class ThemedItem {
    public int focusY;
    public int contentHeight;
    public int focusWidth;
    public Renderable background;
    public Border border;
    public Style textStyle = Styles.subtitleStyle;
    public Style theme;
    public MultiLineTextItem textLabel;
    public boolean layoutValid;
    public int layoutFlags;
    public Command command;
    public ComponentList listener;
    public boolean styleApplied;
    public ThemedScreen parentScreen;
    public boolean focused;
    public ItemParent container;
    public ThemedItem parentItem;
    public int appearanceMode;
    public int topGap;
    public int bottomGap;
    public int leftGap;
    public int rightGap;
    public int horizontalSpacing;
    public int marginTop;
    public int verticalSpacing;
    public int marginLeft;
    public int marginBottom;
    public int marginRight;
    public int focusX;
    public int focusHeight;
    public boolean centered;
    public boolean rightAligned;
    public boolean fixedWidth;
    public int width;
    public int height;
    public int contentWidth;
    public int backgroundWidth;
    public int backgroundHeight;
    public int borderWidth;
    public int boundsLeft;
    public int boundsBottom;
    public int boundsTop;
    public int contentX;
    public int contentY;
    private Image image;
    private int textOffset;
    private int imageHeight;
    private boolean inlineLabel;

    public abstract void measureContent(int firstLineWidth, int lineWidth);
    public abstract void paintContent(int x, int y, int left, int right, Graphics g);

    public ThemedItem() {
        // No label, no flags and no theme; a theme can come later through applyStyle or setStyle.
        this(null, 0, 0, null);
    }

    public ThemedItem(String label, int layoutFlags, int appearanceMode, Style theme) {
        // -9999 serves as the "no inner focus area" value for focusX.
        focusX = -9999;
        this.theme = theme;
        this.layoutFlags = layoutFlags;
        this.appearanceMode = appearanceMode;

        // An empty label creates no label item.
        if (label != null && label.length() != 0) {
            setLabel(label);
        }

        if (theme == null) {
            this.layoutFlags = layoutFlags;
        } else {
            this.theme = theme;
            // With styleApplied false, the first layout applies the theme.
            styleApplied = false;
        }

    }

    /**
     * The label item is created on first use and linked back through parentItem, so getScreen and
     * repaint requests from the label reach this item's chain. A repaint is requested only if a
     * layout has already been done; the layout is dropped either way.
     */
    public final void setLabel(String label) {
        if (textLabel == null) {
            textLabel = new MultiLineTextItem(null, label, textStyle);
            textLabel.parentItem = this;
        }
        textLabel.setContentText(label);
        if (layoutValid) {
            requestRepaint();
        }

        layoutValid = false;
    }

    /**
     * Clears layoutValid so the next getWidth, getHeight or paint lays out again. The default
     * style keeps the current layout flags. Flag bits: 1 and 2 both set mean centered, 2 alone
     * means right aligned, and 0x800 means the width is fixed to the available width.
     */
    public void applyStyle(Style theme) {
        layoutValid = false;
        styleApplied = true;
        this.theme = theme;
        if (theme != Styles.defaultStyle) {
            layoutFlags = theme.layoutFlags;
        }

        if ((layoutFlags & Item.LAYOUT_CENTER) == Item.LAYOUT_CENTER) {
            centered = true;
            rightAligned = false;
        } else {
            centered = false;
            rightAligned = (layoutFlags & Item.LAYOUT_RIGHT) == Item.LAYOUT_RIGHT;
        }

        fixedWidth = (layoutFlags & Item.LAYOUT_EXPAND) == Item.LAYOUT_EXPAND;
        background = theme.background;
        border = theme.border;
        // The border width is the border's, or failing that the background's, or zero.
        if (border != null) {
            borderWidth = border.width;
        } else if (background != null) {
            borderWidth = background.borderWidth;
        } else {
            borderWidth = 0;
        }

        leftGap = theme.paddingLeft;
        rightGap = theme.paddingRight;
        topGap = theme.paddingTop;
        bottomGap = theme.paddingBottom;
        verticalSpacing = theme.verticalSpacing;
        horizontalSpacing = theme.horizontalSpacing;
        marginLeft = theme.marginLeft;
        marginRight = theme.marginRight;
        marginTop = theme.marginTop;
        marginBottom = theme.marginBottom;
        // With an image, content is pushed right by image width plus horizontalSpacing. For example,
        // a 16 px image with horizontalSpacing 2 gives a textOffset of 18.
        if (theme.image != null) {
            textOffset = theme.imageWidth + horizontalSpacing;
            imageHeight = theme.imageHeight;
        } else {
            textOffset = 0;
            imageHeight = 0;
        }

        image = theme.image;
        Style textStyle;
        // Object slot 3 of the theme holds the text style. Without it the subtitle style is used,
        // so a theme change never leaves a stale text style behind.
        if ((textStyle = (Style) theme.getObject(3)) != null) {
            this.textStyle = textStyle;
        } else {
            this.textStyle = Styles.subtitleStyle;
        }

        if (textLabel != null) {
            textLabel.applyStyle(this.textStyle);
        }

    }

    /**
     * Runs layout lazily, so the result is only as current as layoutValid.
     */
    public final int getWidth(int firstLineWidth, int lineWidth) {
        if (!layoutValid) {
            layout(firstLineWidth, lineWidth);
        }
        return width;
    }

    public final int getHeight(int firstLineWidth, int lineWidth) {
        if (!layoutValid) {
            layout(firstLineWidth, lineWidth);
        }
        return height;
    }

    /**
     * A LayoutPanel parent must lay out again because this item's size may have changed. The
     * canvas is only repainted when it is the active screen (Styles.activeScreen).
     */
    public final void requestRepaint() {
        if (parentItem instanceof LayoutPanel) {
            ((LayoutPanel) parentItem).layoutValid = false;
        }
        ThemedScreen screen = getScreen();
        if (screen != null && screen == Styles.activeScreen) {
            screen.repaint();
        }

    }

    /**
     * Every ancestor is marked invalid. This item repaints only if it was valid, which avoids
     * repeated repaints.
     */
    public final void invalidateParents() {
        ThemedItem parent = this;
        while ((parent = parent.parentItem) != null) {
            parent.layoutValid = false;
        }

        if (layoutValid) {
            layoutValid = false;
            requestRepaint();
        }

    }

    /**
     * Only the screen of this item or of the root of the parentItem chain is used; intermediate
     * items' parentScreen values are never read.
     */
    public final ThemedScreen getScreen() {
        if (parentScreen != null) {
            return parentScreen;
        } else if (parentItem != null) {
            ThemedItem item;
            // Climbs to the item just below the root. The root's parentScreen is returned, and it
            // may be null.
            for (item = this; item.parentItem.parentItem != null; item = item.parentItem) {
            }

            return item.parentItem.parentScreen;
        } else {
            return null;
        }
    }

    public final void notifyChanged() {
        ((Menu) getScreen()).enqueue(this);
    }

    /**
     * x and y are the paint cursor; left and right bound the available width. bounds* record where
     * the item was last painted.
     */
    public final void paint(int x, int y, int left, int right, Graphics g) {
        int availableWidth = right - left;
        if (!layoutValid) {
            // The first line gets the width from the cursor to the right edge, later lines the
            // full width.
            layout(right - x, availableWidth);
        }

        // Bounds are recorded before the label moves x and y, so they include the label.
        boundsLeft = left;
        boundsTop = y;
        boundsBottom = y + this.height;
        if (textLabel != null) {
            // An inline label is painted on the left, and content moves right by its width.
            // Otherwise the label sits on top and content moves down by its height.
            if (inlineLabel) {
                textLabel.paint(x, y, left, right - width, g);
                x += textLabel.width;
                left += textLabel.width;
            } else {
                textLabel.paint(x, y, left, right, g);
                y += textLabel.height;
            }
        }

        // Content bounds are fixed here, before centering or right alignment moves x.
        int leftBound = left + (marginLeft + borderWidth + leftGap) + textOffset;
        int rightBound = right - (marginRight + borderWidth + rightGap);
        // Centering splits the spare width. For example, an available width of 100 and an item
        // width of 60 shift the item 20 px right.
        if (centered && availableWidth > width) {
            x += (availableWidth - width) / 2;
        } else if (rightAligned && availableWidth > width) {
            x += availableWidth - width;
        }

        // The background covers border and padding but not the margin.
        x += marginLeft;
        y += marginTop;
        if (background != null) {
            background.paint(x, y, backgroundWidth, backgroundHeight, g);
        }

        x += borderWidth + leftGap;
        y += borderWidth + topGap;
        if (image != null) {
            int imageTop = y;
            // The shorter of image and contentHeight is centered against the other. For example,
            // contentHeight 20 and image height 12 draw the image 4 px lower.
            if (imageHeight < contentHeight) {
                imageTop += (contentHeight - imageHeight) / 2;
            } else {
                y += (imageHeight - contentHeight) / 2;
            }

            g.drawImage(image, x, imageTop, Graphics.TOP | Graphics.LEFT);
            // textOffset already includes horizontalSpacing after the image.
            x += textOffset;
        }

        contentX = x;
        contentY = y;
        paintContent(x, y, leftBound, rightBound, g);
    }

    /**
     * When a theme is set and styleApplied is false, the style is applied first, so field values
     * follow the theme before measuring.
     */
    public final void layout(int firstLineWidth, int lineWidth) {
        if (theme != null && !styleApplied) {
            applyStyle(theme);
        }

        int textWidth = 0;
        int textHeight = 0;
        if (textLabel != null) {
            if (!textLabel.layoutValid) {
                textLabel.layout(firstLineWidth, lineWidth);
            }
            textWidth = textLabel.width;
            textHeight = textLabel.height;
        }

        // The sum of both horizontal gaps, borders and textOffset. For example, 2+1+3+3+1+2+18
        // gives 30. The item's width starts at this padding plus contentWidth.
        int horizontalPadding = marginLeft + borderWidth + leftGap + rightGap + borderWidth + marginRight + textOffset;
        measureContent(firstLineWidth - horizontalPadding, lineWidth - horizontalPadding);
        this.width = horizontalPadding + contentWidth;
        int innerHeight = contentHeight;
        // The inner box is as tall as the taller of the content and the image.
        if (contentHeight < imageHeight) {
            innerHeight = imageHeight;
        }

        int verticalPadding = marginTop + borderWidth + topGap + bottomGap + borderWidth + marginBottom;
        // the label sits beside the content when it fits, otherwise above it
        if (this.width + textWidth <= lineWidth) {
            this.width += textWidth;
            inlineLabel = true;
            // LAYOUT_NEWLINE_AFTER on the label forces it above the content even when it would fit
            // beside it.
            if (textLabel != null && (textLabel.layoutFlags & Item.LAYOUT_NEWLINE_AFTER) != 0) {
                inlineLabel = false;
                innerHeight += textHeight;
            }

            // An inline label must fit vertically, so the item is never shorter than the label.
            if (innerHeight + verticalPadding < textHeight) {
                innerHeight = textHeight - verticalPadding;
            }
        } else {
            inlineLabel = false;
            innerHeight += textHeight;
        }

        // The width is never more than the available width, and a fixed-width item takes all of
        // it.
        if (fixedWidth || this.width > lineWidth) {
            // The clamp comes after the label decision, so backgroundWidth below uses the clamped
            // width.
            this.width = lineWidth;
        }

        this.height = innerHeight + verticalPadding;
        if (inlineLabel) {
            // The background's size is the inner box; an inline label's width is excluded, and a
            // label above takes its height out.
            backgroundWidth = this.width - marginLeft - marginRight - textWidth;
            backgroundHeight = innerHeight + verticalPadding - marginTop - marginBottom;
        } else {
            backgroundWidth = this.width - marginLeft - marginRight;
            backgroundHeight = innerHeight + verticalPadding - marginTop - marginBottom - textHeight;
        }

        layoutValid = true;
    }

    /**
     * Only FIRE selects, and only when a command and a container exist.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        return gameAction == Canvas.FIRE && command != null && container != null;
    }

    public boolean isIconVisible() {
        // Without a background the icon is never visible, whatever Renderable reports.
        return background != null ? Renderable.isSelectable() : false;
    }

    /**
     * Returns the previous theme so the caller can restore it later. An item that has already been
     * painted with a non-zero height grows 5 px while it is focused.
     */
    public Style swapStyle(Style theme) {
        Style oldTheme = this.theme;
        // applyStyle clears layoutValid, so the next layout recomputes height and drops the 5 px
        // added below.
        applyStyle(theme);
        focused = true;
        if (listener != null) {
            ThemedScreen canvas = getScreen();
            if (canvas != null) {
                canvas.addMenuCommands(this);
            }
        }

        // boundsTop equals boundsBottom before the first paint, when both are 0, and after a paint
        // at zero height.
        if (boundsTop != boundsBottom) {
            boundsBottom += 5;
            this.height += 5;
        }

        return oldTheme;
    }

    /**
     * A null style drops the theme, background and border without recomputing gaps.
     */
    public void setStyle(Style style) {
        if (style != null) {
            applyStyle(style);
        } else {
            // Gaps, margins, flags and image keep the values of the previous style, and
            // layoutValid is not cleared.
            background = null;
            border = null;
            theme = null;
        }

        // Focus ends whichever branch ran, and the menu commands added by swapStyle are removed.
        focused = false;
        if (listener != null) {
            ThemedScreen canvas = getScreen();
            if (canvas != null) {
                canvas.removeMenuCommands(this);
            }
        }

    }

    public void onShow() {
    }

    public void onHide() {
    }
}
