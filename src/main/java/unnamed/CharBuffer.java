/*
 * Holds parsed text in one reusable char array: append grows it, while start and end mark the
 * slice that trim, parseDecimal, indexOfAny and toString read. Callers narrow the slice in place
 * with setWindow or setRange instead of copying, so each such call changes what later reads see.
 */
package unnamed;

/**
 * Growable character array with a window start..end on it. Indexes given to indexOf and setWindow
 * and returned by indexOf are relative to start; setRange takes array positions.
 */
public final class CharBuffer {
    public char[] chars;
    public int start;
    public int end;

    public CharBuffer(int capacity) {
        this.chars = new char[capacity];
    }

    public void reset() {
        this.start = 0;
        this.end = 0;
    }

    public void append(char c) {
        if (this.end == this.chars.length) {
            // Grows to twice plus one, so a zero-capacity buffer still gets room: 0 becomes 1,
            // then 3, then 7.
            char[] grown = new char[this.chars.length * 2 + 1];
            System.arraycopy(this.chars, 0, grown, 0, this.end);
            this.chars = grown;
        }
        this.chars[this.end++] = c;
    }

    public int indexOf(char c) {
        for (int i = this.start; i < this.end; ++i) {
            if (this.chars[i] == c) {
                // The result is relative to start, so it can be passed straight back to setWindow.
                return i - this.start;
            }
        }
        return -1;
    }

    public CharBuffer setWindow(int from, int to) {
        // end is computed from the old start before start moves; example: start 5 and setWindow(2,
        // 4) give start 7 and end 9.
        this.end = this.start + to;
        this.start += from;
        return this;
    }

    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public CharBuffer trim() {
        // Any char at or below a space counts as whitespace, control characters included.
        while (this.start < this.end && this.chars[this.start] <= ' ') {
            ++this.start;
        }
        while (this.end > this.start && this.chars[this.end - 1] <= ' ') {
            --this.end;
        }
        return this;
    }

    /**
     * Leading digits as a number; "12px" gives 12.
     */
    public int parseDecimal() {
        int n = 0;
        // Stops at the first non-digit, so a window that begins with a sign, a space or a letter
        // gives 0.
        for (int i = this.start; i < this.end && this.chars[i] >= '0' && this.chars[i] <= '9'; ++i) {
            n = n * 10 + (this.chars[i] - '0');
        }
        return n;
    }

    /**
     * Index of the name equal to the window, ignoring case, or -1.
     */
    public int indexOfAny(String[] names) {
        for (int i = 0; i < names.length; ++i) {
            String name = names[i];
            // The length test comes first so the character comparison never reads past end.
            if (name.length() == this.end - this.start) {
                int j = 0;
                while (j < name.length() && Character.toLowerCase(name.charAt(j)) == Character.toLowerCase(this.chars[this.start + j])) {
                    ++j;
                }
                if (j == name.length()) {
                    return i;
                }
            }
        }
        return -1;
    }

    public String toString() {
        return new String(this.chars, this.start, this.end - this.start);
    }
}
