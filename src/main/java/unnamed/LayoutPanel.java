/*
 * Lays out child items either stacked in one column or in a grid whose mode and column count come
 * from the style, paints them shifted by a vertical scroll offset, and moves focus among them with
 * direction keys. addChild appends to the live list and invalidates layout. measureContent then
 * snapshots the list into childSnapshot, sizes every child, fills columnWidths and rowHeights and
 * applies any deferred auto-focus; paintContent, moveFocus and handleKey work on that snapshot and
 * those arrays, so a layout pass must come before painting. focusChild is where child styles are
 * swapped and focusedIndex and scrollOffset updated, and it clears layoutValid so the next pass
 * remeasures. swapStyle and setStyle are the panel gaining and losing focus, handed on to the
 * focused child.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

/**
 * Container item that lays out child items in one column or in a grid and tracks which child holds
 * focus. Children are kept in a ComponentList; childSnapshot is the array snapshot taken by the
 * last layout pass.
 */
public class LayoutPanel extends ThemedItem
{
    /**
     * Live list of children; addChild appends to it, and swapStyle and setStyle index it directly
     * with focusedIndex.
     */
    public ComponentList children;
    /**
     * Read by paintContent and moveFocus, so indexes there follow the order of the last layout
     * pass even if children were added since.
     */
    public ThemedItem[] childSnapshot;
    /**
     * While true, focus is deferred: the first child at or after autoFocusIndex with non-zero
     * appearanceMode is focused during the next layout, and the flag is then cleared.
     */
    public boolean autoFocus;
    /**
     * Index from which deferred auto-focus searches; focusChild stores it while layout is invalid
     * and measureContent resets it to 0 when it is past the last child.
     */
    public int autoFocusIndex;
    /**
     * Style given to whichever child is focused; Styles.buttonStyle unless the panel style
     * supplies object 1.
     */
    public Style focusedChildStyle;
    /**
     * The style the focused child had before it was focused, as returned by its swapStyle; put
     * back when focus moves away or the panel loses focus.
     */
    public Style unfocusedChildStyle;
    // the label's theme from before the panel gained focus, put back when it loses focus
    private Style savedTheme;
    public ThemedItem focusedChild;
    /**
     * focusedChild and focusedIndex change together in focusChild; -1 means no child has been
     * focused yet.
     */
    public int focusedIndex;
    // 0: single column, 1: equal columns, 2: fitted columns, 3: explicit column widths
    private int layoutMode;
    /**
     * Column count from style integer 4; it is used as a divisor only when layoutMode is not 0.
     */
    private int columns;
    /**
     * Width per column; in mode 3 a value of -1 marks the "*" column until it is filled.
     */
    private int[] columnWidths;
    /**
     * Height of each grid row, written by measureContent and used by paintContent to step down
     * rows.
     */
    private int[] rowHeights;
    /**
     * Number of grid rows including a partial last row; handleKey stops DOWN row jumps on the last
     * one.
     */
    private int rowCount;
    /**
     * True only when a viewport top other than -1 was given; all scrolling in focusChild,
     * handleKey and moveFocus is gated on it.
     */
    private boolean scrollable;
    /**
     * viewTop and viewBottom bound the visible band, already inset by the panel's top and bottom
     * margins.
     */
    public int viewTop;
    public int viewBottom;
    /**
     * Added to the painting y of every child; focusChild moves it by whatever brings the focused
     * child into view, and UP-key scrolling clamps it to at most 0.
     */
    public int scrollOffset;
    /**
     * Extra space left above a child scrolled into view from above: the focus style's left plus
     * right margins plus its border width, or the background's border width when it has no border.
     */
    private int scrollMargin;

    /**
     * Panel without label or style; the viewport top of -1 leaves scrolling off.
     */
    public LayoutPanel(final boolean autoFocus)
    {
        this(null, autoFocus, null, -1, -1);
    }

    public LayoutPanel(final String label, final boolean autoFocus, final Style style, final int top, final int bottom)
    {
        super(label, 0, 3, style);
        // -1 means no child is focused; swapStyle then picks the first focusable child.
        focusedIndex = -1;
        children = new ComponentList();
        this.autoFocus = autoFocus;
        // When no child focus style is set yet, the shared button style is used; e.g. margins 2
        // and 2 with a border of width 1 give scrollMargin 5.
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
        // LAYOUT_NEWLINE_BEFORE is set on the layout flags of every panel.
        this.layoutFlags |= Item.LAYOUT_NEWLINE_BEFORE;
        setViewport(top, bottom);
    }

    public final void setViewport(final int top, final int bottom)
    {
        // Example: top 20 with marginTop 4 gives viewTop 24. The values are stored even when top
        // is -1, but scrolling then stays off.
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
        // Counts the live list, which can be longer than childSnapshot until the next layout pass.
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
        // Refocusing the child that is already focused returns early, so unfocusedChildStyle is
        // not overwritten by a second swap.
        if (index == focusedIndex && child.focused)
        {
            return;
        }
        if (focusedChild != null)
        {
            // The previous child gets back the style saved when it was focused, or the default
            // style when none was saved.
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
        // The new child's pre-focus style is saved here for the next focus move and for setStyle.
        unfocusedChildStyle = child.swapStyle(focusedChildStyle);
        focusedIndex = index;
        focusedChild = child;
        // The focus rectangle and scrolling are only worked out once the panel has non-zero height
        // bounds.
        if (boundsTop != boundsBottom)
        {
            int childTop;
            int focusWidth;
            int focusY;
            int focusHeight;
            // A child with an inner focus position has that inner rectangle translated into this
            // panel's content coordinates; e.g. child.contentX 30, contentX 10 and child.focusX 5
            // give focusX 25.
            if (child.focusX != -9999)
            {
                focusX = child.contentX - contentX + child.focusX;
                focusWidth = child.focusWidth;
                focusY = child.contentY - contentY + child.focusY;
                focusHeight = child.focusHeight;
            }
            else
            {
                // Otherwise the whole child box, relative to the panel's content origin, becomes
                // the focus rectangle.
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
                childTop = child.boundsTop;
                int childBottom = child.boundsBottom;
                int delta = 0;
                // A child running past viewBottom is scrolled up by the overflow; if that would
                // push its top above viewTop, its top is put 10 pixels below viewTop instead.
                // Example: viewTop 50, viewBottom 200, child 180..400: delta -200 would leave the
                // top at -20, so delta becomes 50-180+10 = -120 and the top lands at 60.
                if (childBottom > viewBottom)
                {
                    delta = viewBottom - childBottom;
                    if (childTop + delta < viewTop)
                    {
                        delta = viewTop - childTop + 10;
                    }
                }
                else if (childTop < viewTop)
                {
                    // A child above the view in the first row (index below columns) scrolls the
                    // panel back to offset 0; any other is shifted down so its top sits
                    // scrollMargin below viewTop.
                    if (index == 0 || index < columns)
                    {
                        delta = -1 * scrollOffset;
                    }
                    else
                    {
                        delta = viewTop - childTop + scrollMargin;
                    }
                }
                scrollOffset += delta;
            }
        }
        // Invalidating layout makes the next pass remeasure children whose size may have changed
        // with the style swap.
        layoutValid = false;
    }

    /**
     * Layout pass. It snapshots the children, measures each one and sets contentHeight and contentWidth.
     * Grid modes need more than one child; otherwise children are stacked in one column. lineWidth
     * is used as the available width for grid columns.
     */
    public final void measureContent(final int firstLineWidth, final int lineWidth)
    {
        final ThemedItem[] childSnapshot = (ThemedItem[])children.toArray(new ThemedItem[children.size]);
        this.childSnapshot = childSnapshot;
        // A stored auto-focus index past the end, e.g. 5 with three children, falls back to
        // searching from 0.
        if (autoFocus && autoFocusIndex >= childSnapshot.length)
        {
            autoFocusIndex = 0;
        }
        if (layoutMode != 0 && childSnapshot.length > 1)
        {
            final boolean fitted = layoutMode == 2;
            if (layoutMode != 3)
            {
                // Mode 2 first offers each column the whole width so that children report their
                // natural widths. Mode 1 splits the width evenly, e.g. lineWidth=100, 3 columns,
                // gap 5 gives (100-10)/3 = 30.
                final int commonColumnWidth = fitted ? (lineWidth - (columns - 1) * horizontalSpacing) : ((lineWidth - (columns - 1) * horizontalSpacing) / columns);
                final int[] columnWidths = new int[columns];
                for (int i = 0; i < columns; ++i)
                {
                    columnWidths[i] = commonColumnWidth;
                }
                this.columnWidths = columnWidths;
            }
            else
            {
                // Mode 3: widths come from applyStyle; a "*" column still at -1 gets lineWidth
                // minus the fixed columns, e.g. 40,*,30 with lineWidth 176 gives 106.
                int specifiedWidth = 0;
                int indexGrow = -1;
                for (int i = 0; i < columns; ++i)
                {
                    final int columnWidth;
                    if ((columnWidth = columnWidths[i]) == -1)
                    {
                        indexGrow = i;
                    }
                    else
                    {
                        specifiedWidth += columnWidth;
                    }
                }
                if (indexGrow != -1)
                {
                    columnWidths[indexGrow] = lineWidth - specifiedWidth;
                }
            }
            // A partly filled last row counts as a row.
            final int extraRow = (childSnapshot.length % columns != 0) ? 1 : 0;
            // Example: 7 children in 3 columns give 2 full rows plus 1, so rowCount is 3.
            rowHeights = new int[rowCount = childSnapshot.length / columns + extraRow];
            int maxWidth = 0;
            int maxHeight = 0;
            int totalHeight = 0;
            int rowNum = 0;
            int colNum = 0;
            int[] newColumnWidths = null;
            if (fitted)
            {
                newColumnWidths = new int[columns];
            }
            for (int j = 0; j < childSnapshot.length; ++j)
            {
                final ThemedItem child = childSnapshot[j];
                final int columnWidth;
                // Each child is measured with its column width as both first-line and line width.
                final int measuredWidth = child.getWidth(columnWidth = columnWidths[colNum], columnWidth);
                int height = child.getHeight(columnWidth, columnWidth);
                int width;
                // The deferred auto-focus is applied here. The child is measured again because
                // the focus style may change its size.
                if (autoFocus && j >= autoFocusIndex && child.appearanceMode != 0)
                {
                    autoFocus = false;
                    this.focusChild(j, child);
                    height = child.getHeight(columnWidth, columnWidth);
                    width = child.getWidth(columnWidth, columnWidth);
                }
                else
                {
                    width = measuredWidth;
                }
                if (height > maxHeight)
                {
                    maxHeight = height;
                }
                // In mode 2 the widest child seen in each column becomes that column's natural
                // width.
                if (fitted)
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
                    totalHeight += maxHeight + verticalSpacing;
                    maxHeight = 0;
                    ++rowNum;
                }
            }
            // A partial last row still gets its height and trailing spacing added.
            if (colNum != 0)
            {
                rowHeights[rowNum] = maxHeight;
                totalHeight += maxHeight + verticalSpacing;
            }
            // Columns whose natural width is at most an equal share of the width stay as measured;
            // if all natural widths together fit the available width, they are used unchanged and
            // the break skips the rest.
            fitColumns:
            if (fitted)
            {
                final int equalShare = (lineWidth - (columns - 1) * horizontalSpacing) / columns;
                int narrowWidth = 0;
                int columnsLeft = columns;
                int columnWidthSum = 0;
                for (int column = 0; column < newColumnWidths.length; ++column)
                {
                    final int columnMaxWidth;
                    if ((columnMaxWidth = newColumnWidths[column]) <= equalShare)
                    {
                        narrowWidth += columnMaxWidth;
                        --columnsLeft;
                    }
                    columnWidthSum += columnMaxWidth;
                }
                if (columnWidthSum <= lineWidth - (columns - 1) * horizontalSpacing)
                {
                    columnWidths = newColumnWidths;
                    break fitColumns;
                }
                // columns that do not fit share the width left by the narrow ones
                final int desiredColumnWidth = (lineWidth - (columns - 1) * horizontalSpacing - narrowWidth) / columnsLeft;
                // Rows are measured again from scratch. Example: lineWidth 100, 2 columns, gap 4
                // give equalShare 48; natural widths 20 and 90 sum to 110 > 96, so the second
                // column gets (96-20)/1 = 76 and its children wider than 76 are measured again at
                // 76.
                totalHeight = 0;
                int indexColumn = 0;
                rowNum = 0;
                int rowMaxHeight = 0;
                final int[] adjustedWidths = new int[columns];
                for (int k = 0; k < childSnapshot.length; ++k)
                {
                    final ThemedItem child = childSnapshot[k];
                    // Starts from the size fields the child holds after the measuring above.
                    int width = child.width;
                    int height = child.height;
                    if (newColumnWidths[indexColumn] <= equalShare)
                    {
                        adjustedWidths[indexColumn] = newColumnWidths[indexColumn];
                    }
                    else
                    {
                        if (width > desiredColumnWidth)
                        {
                            // The child's layout is marked invalid before it is measured again at
                            // the narrower width.
                            child.layoutValid = false;
                            width = child.getWidth(desiredColumnWidth, desiredColumnWidth);
                            height = child.getHeight(desiredColumnWidth, desiredColumnWidth);
                        }
                        if (width > adjustedWidths[indexColumn])
                        {
                            adjustedWidths[indexColumn] = width;
                        }
                    }
                    if (height > rowMaxHeight)
                    {
                        rowMaxHeight = height;
                    }
                    if (++indexColumn == columns)
                    {
                        indexColumn = 0;
                        rowHeights[rowNum] = rowMaxHeight;
                        totalHeight += rowMaxHeight + verticalSpacing;
                        rowMaxHeight = 0;
                        ++rowNum;
                    }
                }
                if (indexColumn != 0)
                {
                    rowHeights[rowNum] = rowMaxHeight;
                    totalHeight += rowMaxHeight + verticalSpacing;
                }
                // Wide columns end at the widest child each, which can be less than
                // desiredColumnWidth.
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
            int totalWidth = 0;
            for (int i = 0; i < columnWidths.length; ++i)
            {
                totalWidth += columnWidths[i] + horizontalSpacing;
            }
            contentHeight = totalHeight;
            contentWidth = totalWidth;
        }
        else
        {
            // Single column: children are measured with the panel's own first-line and line
            // widths, and every child, the last included, adds its height plus verticalSpacing;
            // e.g. heights 20 and 30 with spacing 2 give 54.
            int maxWidth = 0;
            int totalHeight = 0;
            boolean hasFocusableChild = false;
            for (int i = 0; i < childSnapshot.length; ++i)
            {
                final ThemedItem child = childSnapshot[i];
                int width = child.getWidth(firstLineWidth, lineWidth);
                int height = child.getHeight(firstLineWidth, lineWidth);
                if (child.appearanceMode != 0)
                {
                    hasFocusableChild = true;
                }
                // Same deferred auto-focus as in the grid branch, with the child measured again
                // after focusing.
                if (autoFocus && i >= autoFocusIndex && child.appearanceMode != 0)
                {
                    autoFocus = false;
                    this.focusChild(i, child);
                    height = child.getHeight(firstLineWidth, lineWidth);
                    width = child.getWidth(firstLineWidth, lineWidth);
                }
                if (width > maxWidth)
                {
                    maxWidth = width;
                }
                totalHeight += height + verticalSpacing;
            }
            // appearanceMode 3 marks the panel as focusable only if at least one child is
            // focusable.
            if (!hasFocusableChild)
            {
                // Only this branch sets appearanceMode; a grid layout leaves it as it was.
                appearanceMode = 0;
            }
            else
            {
                appearanceMode = 3;
            }
            this.contentHeight = totalHeight;
            contentWidth = maxWidth;
        }
    }

    public final void paintContent(final int x, final int y, final int clipLeft, final int clipRight, final Graphics graphics)
    {
        // The scroll offset moves every child, so a negative offset draws the first children above
        // y.
        int currentY = y + scrollOffset;
        ThemedItem[] snapshot;
        synchronized (this.children)
        {
            // Only the snapshot reference is read under the list's lock; the loops below run on
            // that array.
            snapshot = childSnapshot;
        }
        // Single column here matches measureContent's choice for mode 0 or a lone child.
        if (layoutMode == 0 || snapshot.length == 1)
        {
            int childRight = clipRight;
            // Left-aligned panels clip children to the measured content width; centered or
            // right-aligned ones keep the full clip.
            if (!centered && !rightAligned)
            {
                childRight = clipLeft + contentWidth;
            }
            for (int i = 0; i < snapshot.length; ++i)
            {
                final ThemedItem child = snapshot[i];
                child.paint(x, currentY, clipLeft, childRight, graphics);
                currentY += child.height + verticalSpacing;
            }
            return;
        }
        int currentX = clipLeft;
        int colNum = 0;
        int rowNum = 0;
        for (int i = 0; i < snapshot.length; ++i)
        {
            final ThemedItem child = snapshot[i];
            final int columnWidth = columnWidths[colNum];
            // Each grid child is drawn at its column's x and clipped to that column; rows step by
            // the heights stored in the layout pass.
            child.paint(currentX, currentY, currentX, currentX + columnWidth, graphics);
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

    public boolean handleKey(final int keyCode, final int gameAction)
    {
        // An empty panel consumes no key.
        if (children.size == 0)
        {
            return false;
        }
        final ThemedItem focusedChild;
        // The focused child sees the key first; when it consumes it and has an inner focus
        // position, the panel scrolls so that inner area stays in view, e.g. focus 190..215 with
        // viewBottom 200 lowers scrollOffset by 15.
        if (this.focusedChild != null && (focusedChild = this.focusedChild).handleKey(keyCode, gameAction))
        {
            if (scrollable && focusedChild.focusX != -9999)
            {
                final int focusTop = focusedChild.contentY + focusedChild.focusY;
                final int focusBottom = focusTop + focusedChild.focusHeight;
                if (focusBottom > viewBottom)
                {
                    scrollOffset -= focusBottom - viewBottom;
                }
                else if (focusTop < viewTop)
                {
                    scrollOffset += viewTop - focusTop;
                }
            }
            return true;
        }
        boolean handled;
        // RIGHT and DOWN move forward unless the key is the 6 or 8 digit key; below, LEFT and UP
        // move backward on the same terms. Digit keys 2, 4, 6 and 8 and keys with any other game
        // action return false.
        if (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6 || gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8)
        {
            handled = false;
            if (gameAction == Canvas.DOWN && layoutMode != 0)
            {
                // In a grid, DOWN jumps a row when not on the last: offset columns-1 plus
                // moveFocus's single step lands directly below, e.g. index 1 in 3 columns goes to
                // 4.
                if (focusedIndex / columns < rowCount - 1)
                {
                    handled = moveFocus(true, columns - 1);
                }
            }
            // Otherwise, or when no child is found that way, focus moves to the next focusable
            // child.
            if (!handled)
            {
                handled = moveFocus(true, 0);
            }
            // With nothing left to focus and content still below the view, the panel scrolls 10
            // pixels instead.
            if (!handled && scrollable && boundsBottom + scrollOffset > viewBottom)
            {
                scrollOffset -= 10;
                handled = true;
            }
        }
        else
        {
            if ((gameAction != Canvas.LEFT || keyCode == Canvas.KEY_NUM4) && (gameAction != Canvas.UP || keyCode == Canvas.KEY_NUM2))
            {
                return false;
            }
            handled = false;
            if (gameAction == Canvas.UP && layoutMode != 0)
            {
                // Grid UP mirrors DOWN: from index 4 in 3 columns the start is 2 and the step
                // reaches 1.
                if (focusedIndex / columns > 0)
                {
                    handled = moveFocus(false, -(columns - 1));
                }
            }
            if (!handled)
            {
                handled = moveFocus(false, 0);
            }
            // Scrolling back up is 10 pixels at a time and stops at offset 0.
            if (!handled && scrollable && scrollOffset < 0)
            {
                scrollOffset += 10;
                if (scrollOffset > 0)
                {
                    scrollOffset = 0;
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Moves focus to the next (forward=true) or previous focusable child, starting at
     * focusedIndex+offset. Children with appearanceMode 0 are skipped. It returns false when the end
     * is reached and wrapping is not allowed.
     */
    private boolean moveFocus(boolean forward, final int offset)
    {
        if (childSnapshot == null)
        {
            return false;
        }
        // Example: focusedIndex -1 going forward starts at -1, so the first step reaches child 0.
        int index = focusedIndex + offset;
        // A start beyond the end is pulled back so that a forward step lands on the last child.
        if (index > childSnapshot.length)
        {
            index = childSnapshot.length - 2;
        }
        // A negative start becomes -1 forward or 1 backward, so the first step tries child 0
        // either way.
        if (index < 0)
        {
            index = forward ? -1 : 1;
        }
        // wrapping around is only allowed once the view is scrolled to the matching end
        boolean mayWrap = scrollable;
        if (mayWrap)
        {
            if (forward)
            {
                // Forward wrap needs the panel's height, shifted by scrollOffset, to end within
                // viewBottom; backward wrap needs the view at the top.
                mayWrap = (scrollOffset + height <= viewBottom);
            }
            else
            {
                mayWrap = (scrollOffset == 0);
            }
        }
        ThemedItem item;
        // Each pass steps one child; continue jumps to the loop test, which stops at the first
        // child with non-zero appearanceMode. Running off an end wraps once to the other end if
        // allowed, and a second run-off returns false, so the loop ends even when no child is
        // focusable.
        do
        {
            int next;
            if (forward)
            {
                next = index + 1;
                index = next;
                if (next < childSnapshot.length)
                {
                    continue;
                }
                if (!mayWrap)
                {
                    return false;
                }
                mayWrap = false;
                next = 0;
            }
            else
            {
                next = index - 1;
                index = next;
                if (next >= 0)
                {
                    continue;
                }
                if (!mayWrap)
                {
                    return false;
                }
                mayWrap = false;
                next = childSnapshot.length - 1;
            }
            index = next;
        }
        while ((item = childSnapshot[index]).appearanceMode == 0);
        if (item == null || item.appearanceMode == 0)
        {
            return false;
        }
        this.focusChild(index, item);
        return true;
    }

    public final void applyStyle(final Style style)
    {
        this.applyStyleWithReset(style, false);
    }

    public final void applyStyleWithReset(final Style style, final boolean dropDecoration)
    {
        super.applyStyle(style);
        // With dropDecoration the panel keeps the style's other settings but draws no background
        // or border.
        if (dropDecoration)
        {
            background = null;
            border = null;
            borderWidth = 0;
        }
        final Style childStyle;
        // Style object 1 replaces the child focus style, and scrollMargin is recomputed from it as
        // in the constructor.
        if ((childStyle = (Style)style.getObject(1)) != null)
        {
            focusedChildStyle = childStyle;
            scrollMargin = (childStyle.marginLeft + childStyle.marginRight);
            if (childStyle.border != null)
            {
                scrollMargin += childStyle.border.width;
            }
            else if (childStyle.background != null)
            {
                scrollMargin += childStyle.background.borderWidth;
            }
        }
        // Layout falls back to a single column unless style integer 4 gives a column count, which
        // selects fitted columns (mode 2) by default.
        layoutMode = 0;
        final Integer columnCount;
        if ((columnCount = style.getInteger(4)) != null)
        {
            columns = columnCount.intValue();
            layoutMode = 2;
            final String columnSpec;
            // String 5 refines the mode: "equal" gives 1, "normal" keeps 2, and a comma list with
            // exactly one entry per column gives explicit widths (3); a list of the wrong length
            // keeps 2.
            if ((columnSpec = style.getString(5)) != null)
            {
                if ("equal".equals(columnSpec))
                {
                    layoutMode = 1;
                }
                else
                {
                    if ("normal".equals(columnSpec))
                    {
                        return;
                    }
                    final String[] widths;
                    if ((widths = TextWrap.split(columnSpec, ',')).length != columns)
                    {
                        layoutMode = 2;
                    }
                    else
                    {
                        layoutMode = 3;
                        columnWidths = new int[columns];
                        int specifiedWidth = 0;
                        int indexGrow = -1;
                        // Each entry other than "*" is parsed as a decimal width; e.g. "40,*,30"
                        // with 3 columns and a screen 240 wide gives 40, 170, 30. With several "*"
                        // entries only the last is filled here.
                        for (int i = 0; i < widths.length; ++i)
                        {
                            final String spec;
                            if ("*".equals(spec = widths[i]))
                            {
                                indexGrow = i;
                                columnWidths[i] = -1;
                            }
                            else
                            {
                                final int value = Integer.parseInt(spec);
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
     * Panel gaining focus: focus passes to the remembered child, or to the first child with
     * non-zero appearanceMode; without such a child the panel itself takes the child focus style,
     * not the style passed in.
     */
    public final Style swapStyle(final Style style)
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
        // If an auto-focusing panel is not laid out yet, this only records the index.
        this.focusChild(focusedIndex, focusedChild);
        focused = true;
        // The panel's own menu commands are shown only while the focused child has no listener of
        // its own; setStyle removes them on the same test.
        if (focusedChild.listener == null && listener != null)
        {
            final ThemedScreen screen;
            if ((screen = this.getScreen()) != null)
            {
                screen.addMenuCommands(this);
            }
        }
        // Style object 3 restyles the label while focused, with its previous theme saved for
        // setStyle.
        if (textLabel != null)
        {
            final Style labelStyle = (Style)style.getObject(3);
            if (labelStyle != null)
            {
                savedTheme = textLabel.theme;
                textLabel.applyStyle(labelStyle);
            }
        }
        // The value returned is the focused child's theme after focusChild, not the panel's
        // previous style.
        return focusedChild.theme;
    }

    /**
     * Panel losing focus: the focused child gets back its saved unfocused style. focusedIndex is
     * kept, so regaining focus returns to the same child.
     */
    public final void setStyle(final Style style)
    {
        if (children.size == 0 || focusedIndex == -1)
        {
            super.setStyle(style);
            return;
        }
        focused = false;
        final ThemedItem child;
        (child = (ThemedItem)children.get(focusedIndex)).setStyle(unfocusedChildStyle);
        focused = false;
        if (child.listener == null && listener != null)
        {
            final ThemedScreen screen;
            if ((screen = this.getScreen()) != null)
            {
                screen.removeMenuCommands(this);
            }
        }
        // The label's theme is put back only when a focused label style replaced it.
        if (textLabel != null && textLabel.theme != savedTheme)
        {
            textLabel.applyStyle(savedTheme);
        }
    }

    /**
     * Reports the focused child's icon state; false when no child is focused.
     */
    public final boolean isIconVisible()
    {
        if (focusedChild != null)
        {
            return focusedChild.isIconVisible();
        }
        return false;
    }

    /**
     * Forwarded to every child; before a layout pass this covers children added since the last
     * snapshot.
     */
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
