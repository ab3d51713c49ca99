package unnamed;

public final class LineBuffer {

    private static int maxMarkers = 8;

    private StringBuffer buf = new StringBuffer();

    public LineBuffer() {
    }

    /**
     * Appends the first len bytes of data to the internal buffer.
     * Lines are separated with #10 (0x0A).
     * The buffer is cleared first when it holds more than maxMarkers '$' characters.
     * @param data byte[]
     * @param len int number of bytes to append
     */
    public final void append(byte[] data, int len) {
        synchronized (this.buf) {

            // Keeps the buffer bounded: once it holds more than 8 '$' characters, everything,
            // including any partial line, is dropped before appending.
            if (this.countMarkers() > maxMarkers) {
                this.buf.delete(0, this.buf.length());
            }

            for (int i = 0; i < len; i++) {
                // Each byte becomes one char without decoding, so only single-byte text survives;
                // negative bytes map to high chars.
                this.buf.append((char) data[i]);
            }
        }

    }

    /**
     * Checks whether the internal buffer holds a complete line.
     */
    public final boolean hasLine() {
        synchronized (this.buf) {
            return this.buf.toString().indexOf('\n') >= 0;
        }
    }

    private int countMarkers() {
        synchronized (this.buf) {
            int count = 0;
            for (int i = 0; i < this.buf.length(); i++) {
                if (this.buf.charAt(i) == '$') {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Call only after hasLine() is true; with no newline, marker is -1 and substring throws. The
     * newline is removed but not returned.
     */
    public final String takeLine() {
        synchronized (this.buf) {
            int marker = this.buf.toString().indexOf('\n');
            String result = this.buf.toString().substring(0, marker);

            this.buf.delete(0, marker + 1);
            return result;
        }

    }

}
