package unnamed;

import java.util.Vector;

/**
 * Singleton that moves the focus between focusable items.
 */
public final class FocusNavigator 
{

    /**
     * One shared instance, so suspendAll and resumeAll affect focus for the whole application.
     */
    private static final FocusNavigator INSTANCE = new FocusNavigator();
    
    /**
     * index is the focused item's position, -1 while nothing is focused; savedIndex keeps it
     * across suspendAll.
     */
    private Vector items = null;
    private Vector removed = null;
    private int index = -1;
    private int savedIndex = -1;

    /**
     * Creates an empty focus navigator.
     */
    private FocusNavigator() 
    {
        items = new Vector();
        removed = new Vector();
    }
    
    public static FocusNavigator getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * Adds the specified item; the first one added gets the focus.
     */
    public final void addItem(Choice item) 
    {
        // Items are appended, so focus order is the order of adding.
        items.addElement(item);
        // Only the very first item added to an empty navigator gets focus.
        if (index < 0) {
			index = 0;
            ((Choice)items.firstElement()).focus();
        }
    }
    
    /**
     * Focuses and returns the next item, or returns null if there is none.
     */
    public final Choice next() 
    {
		Choice item = null;
        // At the last item nothing changes and null is returned.
        if (index < items.size() - 1) {
			((Choice)items.elementAt(index)).unfocus();
			// The old item is unfocused before the new one is focused, so only one shows focus.
			item = ((Choice)items.elementAt(++index));
			item.focus();
		}
		return item;
    }
    
    /**
     * Focuses and returns the previous item, or returns null if there is none.
     */
    public final Choice previous() 
    {
        Choice item = null;
        if (index > 0) {
			((Choice)items.elementAt(index)).unfocus();
			item = ((Choice)items.elementAt(--index));
			item.focus();
        } 
		return item;
    }
    
    /**
     * Unlike next, these only look and change neither the index nor focus.
     */
    public final Element peekNext()
    {
        // Items must be Elements as well as Choices, or this cast throws; the same holds for
        // findFirstAt and findLastAt.
        if ((index + 1) < items.size()) {
            return (Element)items.elementAt(index + 1);
        }
        return null;
    }
    
    public final Element peekPrevious()
    {
        if ((index - 1) >= 0) {
            return (Element)items.elementAt(index - 1);
        }
        return null;
    }
	
    /**
     * Returns the currently focused item.
     */
    public final Choice current() 
    {
		if (index >= 0) {
			return (Choice)(items.elementAt(index));
		}
        return null;
    }
    
    /**
     * Removes all items, keeping them for resumeAll().
     */
    public final void suspendAll() 
    {
		// Items removed by an earlier suspend are discarded here.
		removed.removeAllElements();
		// Saved before index is cleared; it is -1 when nothing was focused.
		savedIndex = index;

		Choice curr = current();
		if (curr != null) {
			curr.unfocus();
		}
		for (int i = 0; i < items.size(); ++i) {
			removed.addElement(items.elementAt(i));
		}
		items.removeAllElements();
		// With the list empty, the next addItem focuses its item.
		index = -1;
    }
    
    /**
     * Adds all previously removed items.
     */
    public final void resumeAll() 
    {
		index = savedIndex;
		// If nothing was focused when suspended, items are not restored either.
		if (index == -1) return;
		
		for (int i = 0; i < removed.size(); ++i) {
			items.addElement(removed.elementAt(i));
		}
        // index is still savedIndex, so setFocus unfocuses and refocuses the same item.
        setFocus((Choice)(items.elementAt(index)));
    }
    
    /**
     * Returns false if the requested item is missing.
     */
    public final boolean setFocus(Choice item) 
    {
        // Requires a valid current index; called with index -1 and a present item it throws.
        int i = items.indexOf(item);
		// When the item is missing the focus stays where it was.
		if (i >= 0) {
			((Choice)items.elementAt(index)).unfocus();
			((Choice)items.elementAt(i)).focus();
			index = i;
			return true;
		}
		return false;
    }
    
    public final Choice findFirstAt(Rect rect)
    {
        Choice result = null;
        // Searches in adding order while findLastAt searches from the end, so with overlapping
        // items the two can return different ones.
        for (int i = 0; i < items.size(); ++i) {
            Element e = (Element)items.elementAt(i);
            if (intersectsRect(e, rect)) {
                result = (Choice)e;
                break;
            }
        }
        return result;
    }

    public final Choice findLastAt(Rect rect)
    {
        Choice result = null;
        for (int i = items.size() - 1; i >= 0; --i) {
            Element e = (Element)items.elementAt(i);
            if (intersectsRect(e, rect)) {
                result = (Choice)e;
                break;
            }
        }
        return result;
    }

    /**
     * Only the corners of e are tested, with strict inequalities, so an element larger than the
     * rectangle or touching its edges counts as not intersecting.
     */
    public static boolean intersects(Element e, int aLeft, int aTop,
            int aRight, int aBottom)
    {
        // Rect 0,0..100,100: an element at (0,10) sized 20x20 intersects through its right corners
        // at x 20, though its left edge at 0 does not count.
        int bRight = e.x + e.width;
        int bBottom = e.y + e.height;
        if (e.x > aLeft && e.x < aRight) {
            if (e.y > aTop && e.y < aBottom) {
                return true;
            }
            if (bBottom > aTop && bBottom < aBottom) {
                return true;
            }
        }
        if (bRight > aLeft && bRight < aRight) {
            if (e.y > aTop && e.y < aBottom) {
                return true;
            }
            if (bBottom > aTop && bBottom < aBottom) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean intersectsRect(Element e, Rect rect)
    {
        return intersects(e, rect.left, rect.top, rect.right, rect.bottom);
    }
    
}
