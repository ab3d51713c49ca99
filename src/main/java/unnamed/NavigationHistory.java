/*
 * Keeps visited addresses, resolved by Net.resolveUrl, in a singleton Vector with a cursor index,
 * where -1 means empty. push drops any forward entries before appending, forward and stepBack move
 * the cursor, and peekBack and current only read.
 */
package unnamed;

import java.util.Vector;

public final class NavigationHistory {

    private int index = -1;
    private Vector entries = null;
    private static final NavigationHistory instance = new NavigationHistory();

    private NavigationHistory() {
        entries = new Vector();
    }

    public static NavigationHistory getInstance() {
        return instance;
    }

    public final void push(String entry) {
        if (entry != null) {
            String resolved = Net.resolveUrl(entry);
            // Pushing the current address again does nothing, so reloads add no entry; with an
            // empty history current() is null and the check passes.
            if (!resolved.equals(this.current())) {
                int i;
                if (this.hasForward()) {
                    // drop every entry after the current one
                    for(i = this.index + 1; i < this.entries.size(); ++i) {
                        // The i-- undoes the loop's increment, so the entry at index + 1 is
                        // removed until none remain. Example: [a, b, c, d] with index 1 loses c,
                        // then d.
                        this.entries.removeElementAt(i--);
                    }
                }

                this.entries.addElement(resolved);
                ++this.index;
            }
        }
    }

    public final String forward() {
        if (this.hasForward()) {
            return (String)this.entries.elementAt(++this.index);
        } else {
            return null;
        }
    }

    public final String peekBack() {
        return this.hasBack() ? (String)this.entries.elementAt(this.index - 1) : null;
    }

    public final String current() {
        return this.index >= 0 ? (String)this.entries.elementAt(this.index) : null;
    }

    public final boolean hasForward() {
        return this.index + 1 < this.entries.size();
    }

    public final boolean hasBack() {
        return this.index > 0;
    }

    public final void clear() {
        this.entries.removeAllElements();
        this.index = -1;
    }

    /**
     * Has no effect at the first entry or on an empty history.
     */
    public final void stepBack() {
        if (this.hasBack()) {
            --this.index;
        }
    }
}
