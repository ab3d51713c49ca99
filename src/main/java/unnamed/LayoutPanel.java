package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Container item that lays out child items in one column or in a grid and tracks which child holds
 * focus. Children are kept in a ComponentList; childSnapshot is the array snapshot taken by the
 * last layout pass.
 */
public class LayoutPanel extends ThemedItem
{
    public ComponentList children;
    public ThemedItem[] childSnapshot;
    /**
     * While true, focus is deferred: the first child at or after autoFocusIndex with non-zero
     * appearanceMode is focused during the next layout, and the flag is then cleared.
     */
    public boolean autoFocus;
    public int autoFocusIndex;
    public Style focusedChildStyle;
    /**
     * Holds the style to restore on the focused child when focus moves away. It is filled from the
     * value returned by the child's swapStyle.
     */
    public Style unfocusedChildStyle;
    // the label's theme from before the panel gained focus, put back when it loses focus
    private Style savedTheme;
    public ThemedItem focusedChild;
    public int focusedIndex;
    // 0: single column, 1: equal columns, 2: fitted columns, 3: explicit column widths
    private int layoutMode;
    private int columns;
    private int[] columnWidths;
    private int[] rowHeights;
    private int rowCount;
    private boolean scrollable;
    public int viewTop;
    public int viewBottom;
    public int scrollOffset;
    private int scrollMargin;

    public LayoutPanel(final boolean autoFocus)
    {
        this(null, autoFocus, null, -1, -1);
    }

    /**
     * A top of -1 turns off scrolling; see setViewport. The default child style's horizontal
     * margins plus one border width give scrollMargin, the gap kept when scrolling a child into
     * view.
     */
    public LayoutPanel(final String label, final boolean autoFocus, final Style style, final int top, final int bottom)
    {
        super(label, 0, 3, style);
        focusedIndex = -1;
        children = new ComponentList();
        this.autoFocus = autoFocus;
        if (focusedChildStyle == null)
        {
            focusedChildStyle = Styles.buttonStyle;
            scrollMargin = (focusedChildStyle.marginLeft + focusedChildStyle.marginRight);
            if (focusedChildStyle.border != null)
            {
                scrollMargin += focusedChildStyle.border.width;
            }
            else if (focusedChildStyle.background != null)
            {
                scrollMargin += focusedChildStyle.background.borderWidth;
            }
        }
        layoutMode = 0;
        // Bit 0x100 is set on the style flags of every panel.
        this.layoutFlags |= 0x100;
        setViewport(top, bottom);
    }

    /**
     * Shrinks the viewport by this item's own insets. Scrolling is enabled only when top is not
     * -1.
     */
    public final void setViewport(final int top, final int bottom)
    {
        viewTop = top + marginTop;
        viewBottom = bottom - marginBottom;
        scrollable = (top != -1);
    }

    /**
     * Resets the child's bounds and marks its focusX with the -9999 sentinel, which means "no
     * inner focus position", so that focusChild uses the child's whole bounds. Adding a child
     * invalidates the layout only once until the next layout pass.
     */
    public final void addChild(final ThemedItem child)
    {
        child.boundsBottom = 0;
        child.boundsTop = 0;
        child.focusX = -9999;
        child.parentItem = this;
        children.add(child);
        if (layoutValid)
        {
            layoutValid = false;
            requestRepaint();
        }
    }

    public final int size()
    {
        return children.size;
    }

    /**
     * Before a layout pass childSnapshot may be stale or null, so a fresh array is built from
     * the list in that case.
     */
    public final ThemedItem[] getChildArray()
    {
        if (!layoutValid)
        {
            return (ThemedItem[])children.toArray(new ThemedItem[children.size]);
        }
        return childSnapshot;
    }

    /**
     * Moves focus to child at index: restores the previous child's style, applies the focus style
     * to the new one, records the focus rectangle and adjusts scrollOffset so the child stays
     * inside viewTop..viewBottom. When an auto-focusing panel has no valid layout yet, it only
     * remembers the index for the next layout.
     */
    public final void focusChild(final int index, final ThemedItem child)
    {
        if (autoFocus && !layoutValid)
        {
            autoFocusIndex = index;
            return;
        }
        if (index == focusedIndex && child.focused)
        {
            return;
        }
        if (focusedChild != null)
        {
            final ThemedItem focusedChild = this.focusedChild;
            Style restoreStyle;
            if (unfocusedChildStyle != null)
            {
                restoreStyle = unfocusedChildStyle;
            }
            else
            {
                restoreStyle = Styles.defaultStyle;
            }
            focusedChild.setStyle(restoreStyle);
        }
        // The style returned here is kept so it can be restored when this child loses focus.
        unfocusedChildStyle = child.swapStyle(focusedChildStyle);
        focusedIndex = index;
        focusedChild = child;
        // Bounds are still empty before the first layout, so there is nothing to measure or scroll
        // yet.
        if (boundsTop != boundsBottom)
        {
            int input;
            int focusWidth;
            int focusY;
            int focusHeight;
            // A child with an inner focus position reports that area, shifted into this panel's
            // coordinates. Otherwise the child's full bounds are used.
            if (child.focusX != -9999)
            {
                focusX = child.contentX - contentX + child.focusX;
                focusWidth = child.focusWidth;
                focusY = child.contentY - contentY + child.focusY;
                focusHeight = child.focusHeight;
            }
            else
            {
                focusX = child.boundsLeft - contentX;
                focusWidth = child.width;
                focusY = child.boundsTop - contentY;
                focusHeight = child.height;
            }
            this.focusWidth = focusWidth;
            this.focusY = focusY;
            this.focusHeight = focusHeight;
            if (scrollable)
            {
                input = child.boundsTop;
                int k = child.boundsBottom;
                int delta = 0;
                // When the child extends past the bottom, it is scrolled up. If that would push
                // its top above viewTop, its top is aligned instead, with 10 pixels of slack.
                if (k > viewBottom)
                {
                    delta = viewBottom - k;
                    if (input + delta < viewTop)
                    {
                        delta = viewTop - input + 10;
                    }
                }
                else if (input < viewTop)
                {
                    // Children in the first row scroll the view fully back to the top, so the
                    // panel's top edge becomes visible again.
                    if (index == 0 || index < columns)
                    {
                        delta = -1 * scrollOffset;
                    }
                    else
                    {
                        delta = viewTop - input + scrollMargin;
                    }
                }
                scrollOffset += delta;
            }
        }
        // Any focus change forces a re-layout, so the new styles are measured.
        layoutValid = false;
    }

    /**
     * Layout pass. It snapshots the children, measures each one and sets minHeight and extraWidth.
     * Grid modes need more than one child; otherwise children are stacked in one column. h is used
     * as the available width for grid columns.
     */
    public final void measureContent(final int w, final int h)
    {
        final ThemedItem[] childSnapshot = (ThemedItem[])children.toArray(new ThemedItem[children.size]);
        this.childSnapshot = childSnapshot;
        if (autoFocus && autoFocusIndex >= childSnapshot.length)
        {
            autoFocusIndex = 0;
        }
        if (layoutMode != 0 && childSnapshot.length > 1)
        {
            final boolean newFormat = layoutMode == 2;
            if (layoutMode != 3)
            {
                // Mode 2 first offers each column the whole width so that children report their
                // natural widths. Mode 1 splits the width evenly, e.g. h=100, 3 columns, gap 5
                // gives (100-10)/3 = 30.
                final int commonColumnWidth = newFormat ? (h - (columns - 1) * horizontalSpacing) : ((h - (columns - 1) * horizontalSpacing) / columns);
                final int[] columnWidths = new int[columns];
                for (int i = 0; i < columns; ++i)
                {
                    columnWidths[i] = commonColumnWidth;
                }
                this.columnWidths = columnWidths;
            }
            else
            {
                // Mode 3 has at most one "-1" column, which takes the width the fixed columns
                // leave. If several are marked, only the last one is given this width.
                int specifiedWidth = 0;
                int indexGrow = -1;
                for (int i = 0; i < columns; ++i)
                {
                    final int w2;
                    if ((w2 = columnWidths[i]) == -1)
                    {
                        indexGrow = i;
                    }
                    else
                    {
                        specifiedWidth += w2;
                    }
                }
                if (indexGrow != -1)
                {
                    columnWidths[indexGrow] = h - specifiedWidth;
                }
            }
            // A partly filled last row counts as a row.
            final int extraRow = (childSnapshot.length % columns != 0) ? 1 : 0;
            rowHeights = new int[rowCount = childSnapshot.length / columns + extraRow];
            int maxWidth = 0;
            int maxHeight = 0;
            int rowHeight = 0;
            int rowNum = 0;
            int colNum = 0;
            int[] newColumnWidths = null;
            if (newFormat)
            {
                newColumnWidths = new int[columns];
            }
            for (int j = 0; j < childSnapshot.length; ++j)
            {
                final ThemedItem child = childSnapshot[j];
                final int columnWidth3;
                final int widthCommand = child.getWidth(columnWidth3 = columnWidths[colNum], columnWidth3);
                int heightCommand = child.getHeight(columnWidth3, columnWidth3);
                int width;
                // The deferred auto-focus is applied here. The child is measured again because
                // the focus style may change its size.
                if (autoFocus && j >= autoFocusIndex && child.appearanceMode != 0)
                {
                    autoFocus = false;
                    this.focusChild(j, child);
                    heightCommand = child.getHeight(columnWidth3, columnWidth3);
                    width = child.getWidth(columnWidth3, columnWidth3);
                }
                else
                {
                    width = widthCommand;
                }
                if (heightCommand > maxHeight)
                {
                    maxHeight = heightCommand;
                }
                if (newFormat)
                {
                    if (width > newColumnWidths[colNum])
                    {
                        newColumnWidths[colNum] = width;
                    }
                }
                if (width > maxWidth)
                {
                    maxWidth = width;
                }
                // At the end of each row its height is stored. verticalSpacing is the gap between
                // rows.
                if (++colNum == columns)
                {
                    colNum = 0;
                    rowHeights[rowNum] = maxHeight;
                    rowHeight += maxHeight + verticalSpacing;
                    maxHeight = 0;
                    ++rowNum;
                }
            }
            if (colNum != 0)
            {
                rowHeights[rowNum] = maxHeight;
                rowHeight += maxHeight + verticalSpacing;
            }
            columnWidth2:
            if (newFormat)
            {
                // In fitted mode, columns whose widest child fits an equal share keep their
                // natural width. If the natural widths together exceed the space, the wider
                // columns are re-measured at an equal share of the remaining width.
                final int columnWidth2 = (h - (columns - 1) * horizontalSpacing) / columns;
                int l = 0;
                int columnsLeft = columns;
                int columnWidthSum = 0;
                for (int x = 0; x < newColumnWidths.length; ++x)
                {
                    final int columnMaxWidth;
                    if ((columnMaxWidth = newColumnWidths[x]) <= columnWidth2)
                    {
                        l += columnMaxWidth;
                        --columnsLeft;
                    }
                    columnWidthSum += columnMaxWidth;
                }
                if (columnWidthSum <= h - (columns - 1) * horizontalSpacing)
                {
                    columnWidths = newColumnWidths;
                    break columnWidth2;
                }
                // columns that do not fit share the width left by the narrow ones
                final int desiredColumnWidth = (h - (columns - 1) * horizontalSpacing - l) / columnsLeft;
                rowHeight = 0;
                int indexColumn = 0;
                rowNum = 0;
                int rowHeight2 = 0;
                final int[] adjustedWidths = new int[columns];
                // Children wider than the shared width are invalidated and measured again at that
                // width, so they wrap, and row heights are rebuilt from the new sizes.
                for (int k = 0; k < childSnapshot.length; ++k)
                {
                    final ThemedItem child = childSnapshot[k];
                    int width = child.width;
                    int height = child.height;
                    if (newColumnWidths[indexColumn] <= columnWidth2)
                    {
                        adjustedWidths[indexColumn] = newColumnWidths[indexColumn];
                    }
                    else
                    {
                        if (width > desiredColumnWidth)
                        {
                            child.layoutValid = false;
                            width = child.getWidth(desiredColumnWidth, desiredColumnWidth);
                            height = child.getHeight(desiredColumnWidth, desiredColumnWidth);
                        }
                        if (width > adjustedWidths[indexColumn])
                        {
                            adjustedWidths[indexColumn] = width;
                        }
                    }
                    if (height > rowHeight2)
                    {
                        rowHeight2 = height;
                    }
                    if (++indexColumn == columns)
                    {
                        indexColumn = 0;
                        rowHeights[rowNum] = rowHeight2;
                        rowHeight += rowHeight2 + verticalSpacing;
                        rowHeight2 = 0;
                        ++rowNum;
                    }
                }
                if (indexColumn != 0)
                {
                    rowHeights[rowNum] = rowHeight2;
                    rowHeight += rowHeight2 + verticalSpacing;
                }
                columnWidths = adjustedWidths;
            }
            else if (layoutMode == 1 && !fixedWidth)
            {
                for (int i = 0; i < columnWidths.length; ++i)
                {
                    columnWidths[i] = maxWidth;
                }
            }
            // The total width adds a gap of horizontalSpacing after every column, including the last
            // one.
            int x = 0;
            for (int i = 0; i < columnWidths.length; ++i)
            {
                x += columnWidths[i] + horizontalSpacing;
            }
            minHeight = rowHeight;
            extraWidth = x;
        }
        else
        {
            int maxWidth = 0;
            int minHeight = 0;
            boolean containChildWithContent = false;
            for (int l = 0; l < childSnapshot.length; ++l)
            {
                final ThemedItem child = childSnapshot[l];
                int width = child.getWidth(w, h);
                int height = child.getHeight(w, h);
                if (child.appearanceMode != 0)
                {
                    containChildWithContent = true;
                }
                if (autoFocus && l >= autoFocusIndex && child.appearanceMode != 0)
                {
                    autoFocus = false;
                    this.focusChild(l, child);
                    height = child.getHeight(w, h);
                    width = child.getWidth(w, h);
                }
                if (width > maxWidth)
                {
                    maxWidth = width;
                }
                minHeight += height + verticalSpacing;
            }
            // appearanceMode 3 marks the panel as focusable only if at least one child is
            // focusable.
            if (!containChildWithContent)
            {
                appearanceMode = 0;
            }
            else
            {
                appearanceMode = 3;
            }
            this.minHeight = minHeight;
            extraWidth = maxWidth;
        }
    }

    /**
     * Paints the children from the last layout snapshot, offset by scrollOffset. The grid steps by
     * columnWidths and rowHeights, so the layout pass must run first.
     */
    public final void paintContent(final int x, final int y, final int clipLeft, final int clipRight, final Graphics graphics)
    {
        int currentY = y + scrollOffset;
        ThemedItem[] children;
        synchronized (this.children)
        {
            children = childSnapshot;
        }
        if (layoutMode == 0 || children.length == 1)
        {
            int childRight = clipRight;
            // Left-aligned content is clipped to the measured width instead of the full clip
            // width.
            if (!centered && !rightAligned)
            {
                childRight = clipLeft + extraWidth;
            }
            for (int j = 0; j < children.length; ++j)
            {
                final ThemedItem child = children[j];
                child.paint(x, currentY, clipLeft, childRight, graphics);
                currentY += child.height + verticalSpacing;
            }
            return;
        }
        int currentX = clipLeft;
        int colNum = 0;
        int rowNum = 0;
        for (int k = 0; k < children.length; ++k)
        {
            final ThemedItem child2 = children[k];
            final int columnWidth = columnWidths[colNum];
            child2.paint(currentX, currentY, currentX, currentX + columnWidth, graphics);
            currentX += columnWidth + horizontalSpacing;
            if (++colNum == columns)
            {
                colNum = 0;
                currentY += rowHeights[rowNum] + verticalSpacing;
                currentX = clipLeft;
                ++rowNum;
            }
        }
    }

    /**
     * Key handling. The focused child gets the key first and may move its inner focus, which is
     * then scrolled into view. Otherwise focus moves between children, and if no child can take
     * focus the view scrolls by 10 pixels.
     */
    public boolean handleKey(final int keyCode, final int keyType)
    {
        if (children.size == 0)
        {
            return false;
        }
        final ThemedItem focusedChild;
        if (this.focusedChild != null && (focusedChild = this.focusedChild).handleKey(keyCode, keyType))
        {
            // The inner focus area is brought into view by the smallest shift of scrollOffset.
            if (scrollable && focusedChild.focusX != -9999)
            {
                final int min = focusedChild.contentY + focusedChild.focusY;
                final int bottom = min + focusedChild.focusHeight;
                if (bottom > viewBottom)
                {
                    scrollOffset -= bottom - viewBottom;
                }
                else if (min < viewTop)
                {
                    scrollOffset += viewTop - min;
                }
            }
            return true;
        }
        boolean flag;
        if (keyType == 5 && keyCode != 54 || keyType == 6 && keyCode != 56)
        {
            flag = false;
            if (keyType == 6 && layoutMode != 0)
            {
                // In a grid, stepping down advances by a whole row. moveFocus adds 1 on top of
                // columns-1.
                if (focusedIndex / columns < rowCount - 1)
                {
                    flag = moveFocus(true, columns - 1);
                }
            }
            if (!flag)
            {
                flag = moveFocus(true, 0);
            }
            if (!flag && scrollable && boundsBottom + scrollOffset > viewBottom)
            {
                scrollOffset -= 10;
                flag = true;
            }
        }
        else
        {
            if ((keyType != 2 || keyCode == 52) && (keyType != 1 || keyCode == 50))
            {
                return false;
            }
            flag = false;
            if (keyType == 1 && layoutMode != 0)
            {
                if (focusedIndex / columns > 0)
                {
                    flag = moveFocus(false, -(columns - 1));
                }
            }
            if (!flag)
            {
                flag = moveFocus(false, 0);
            }
            // Scrolling up stops at an offset of 0, the top of the content.
            if (!flag && scrollable && scrollOffset < 0)
            {
                scrollOffset += 10;
                if (scrollOffset > 0)
                {
                    scrollOffset = 0;
                }
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Moves focus to the next (first=true) or previous focusable child, starting at
     * focusedIndex+n. Children with appearanceMode 0 are skipped. It returns false when the end is
     * reached and wrapping is not allowed.
     */
    private boolean moveFocus(boolean first, final int n)
    {
        if (childSnapshot == null)
        {
            return false;
        }
        // A start index beyond the ends is clamped, so the following step lands on a valid index.
        int n2 = focusedIndex + n;
        if (n2 > childSnapshot.length)
        {
            n2 = childSnapshot.length - 2;
        }
        if (n2 < 0)
        {
            n2 = first ? -1 : 1;
        }
        // wrapping around is only allowed once the view is scrolled to the matching end
        boolean b = scrollable;
        if (b)
        {
            if (first)
            {
                b = (scrollOffset + height <= viewBottom);
            }
            else
            {
                b = (scrollOffset == 0);
            }
        }
        ThemedItem item;
        do
        {
            int selector;
            if (first)
            {
                selector = n2 + 1;
                n2 = selector;
                if (selector < childSnapshot.length)
                {
                    continue;
                }
                if (!b)
                {
                    return false;
                }
                b = false;
                selector = 0;
            }
            else
            {
                selector = n2 - 1;
                n2 = selector;
                if (selector >= 0)
                {
                    continue;
                }
                if (!b)
                {
                    return false;
                }
                b = false;
                selector = childSnapshot.length - 1;
            }
            n2 = selector;
        }
        while ((item = childSnapshot[n2]).appearanceMode == 0);
        if (item == null || item.appearanceMode == 0)
        {
            return false;
        }
        this.focusChild(n2, item);
        return true;
    }

    public final void applyStyle(final Style screenElement)
    {
        this.applyStyleWithReset(screenElement, false);
    }

    /**
     * Reads the panel settings from the style. Object 1 is the child style, integer 4 the column
     * count, and string 5 the column spec: "equal", "normal", or a comma list of widths with one
     * "*".
     */
    public final void applyStyleWithReset(final Style screenElement, final boolean b)
    {
        super.applyStyle(screenElement);
        if (b)
        {
            background = null;
            border = null;
            borderWidth = 0;
        }
        final Style object;
        if ((object = (Style)screenElement.getObject(1)) != null)
        {
            focusedChildStyle = object;
            scrollMargin = (object.marginLeft + object.marginRight);
            if (object.border != null)
            {
                scrollMargin += object.border.width;
            }
            else if (object.background != null)
            {
                scrollMargin += object.background.borderWidth;
            }
        }
        layoutMode = 0;
        final Integer integer;
        if ((integer = screenElement.getInteger(4)) != null)
        {
            columns = integer.intValue();
            layoutMode = 2;
            final String string;
            if ((string = screenElement.getString(5)) != null)
            {
                if ("equal".equals(string))
                {
                    layoutMode = 1;
                }
                else
                {
                    if ("normal".equals(string))
                    {
                        // "normal" returns right away and keeps mode 2, fitted columns.
                        return;
                    }
                    final String[] split;
                    if ((split = TextWrap.split(string, ',')).length != columns)
                    {
                        // A width list whose count differs from the column count falls back to
                        // fitted columns.
                        layoutMode = 2;
                    }
                    else
                    {
                        layoutMode = 3;
                        columnWidths = new int[columns];
                        int specifiedWidth = 0;
                        int indexGrow = -1;
                        for (int i = 0; i < split.length; ++i)
                        {
                            final String str;
                            if ("*".equals(str = split[i]))
                            {
                                indexGrow = i;
                                columnWidths[i] = -1;
                            }
                            else
                            {
                                final int value = Integer.parseInt(str);
                                specifiedWidth += value;
                                columnWidths[i] = value;
                            }
                        }
                        final ThemedScreen screen;
                        // The "*" column takes the screen width left over. Without a screen it
                        // stays -1 until measureContent fills it from the available width.
                        if (indexGrow != -1 && (screen = this.getScreen()) != null)
                        {
                            columnWidths[indexGrow] = screen.getWidth() - specifiedWidth;
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when the panel gains focus. It focuses the remembered child, or the first focusable
     * one. With no focusable child, the panel styles itself.
     */
    public final Style swapStyle(final Style screenElement)
    {
        if (children.size == 0)
        {
            return super.swapStyle(focusedChildStyle);
        }
        focused = true;
        if (focusedIndex == -1)
        {
            final ThemedItem[] childArray = this.getChildArray();
            for (int i = 0; i < childArray.length; ++i)
            {
                if (childArray[i].appearanceMode != 0)
                {
                    focusedIndex = i;
                    break;
                }
            }
            if (focusedIndex == -1)
            {
                return super.swapStyle(focusedChildStyle);
            }
        }
        final ThemedItem focusedChild = (ThemedItem)children.get(focusedIndex);
        this.focusChild(focusedIndex, focusedChild);
        focused = true;
        if (focusedChild.listener == null && listener != null)
        {
            final ThemedScreen screen;
            if ((screen = this.getScreen()) != null)
            {
                screen.addMenuCommands(this);
            }
        }
        if (textLabel != null)
        {
            final Style object = (Style)screenElement.getObject(3);
            if (object != null)
            {
                savedTheme = textLabel.theme;
                textLabel.applyStyle(object);
            }
        }
        // The focused child's theme is returned as the style to restore later.
        return focusedChild.theme;
    }

    /**
     * Called when the panel loses focus. It restores the focused child's style, the menu commands
     * and the label theme.
     */
    public final void setStyle(final Style screenElement)
    {
        if (children.size == 0 || focusedIndex == -1)
        {
            super.setStyle(screenElement);
            return;
        }
        focused = false;
        final ThemedItem item2;
        (item2 = (ThemedItem)children.get(focusedIndex)).setStyle(unfocusedChildStyle);
        focused = false;
        if (item2.listener == null && listener != null)
        {
            final ThemedScreen screen;
            if ((screen = this.getScreen()) != null)
            {
                screen.removeMenuCommands(this);
            }
        }
        if (textLabel != null && textLabel.theme != savedTheme)
        {
            textLabel.applyStyle(savedTheme);
        }
    }

    public final boolean isIconVisible()
    {
        if (focusedChild != null)
        {
            return focusedChild.isIconVisible();
        }
        return false;
    }

    public final void onShow()
    {
        final ThemedItem[] childArray = this.getChildArray();
        for (int i = 0; i < childArray.length; ++i)
        {
            childArray[i].onShow();
        }
    }

    public final void onHide()
    {
        final ThemedItem[] childArray = this.getChildArray();
        for (int i = 0; i < childArray.length; ++i)
        {
            childArray[i].onHide();
        }
    }
}
