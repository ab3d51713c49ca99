/*
 * Checks DataStream's format against a ByteTransport held in memory: values are written and then
 * read back in the same order through the same stream. The checks cover big-endian ints and tags,
 * strings cut on read with the rest skipped, negative lengths refused and length-prefixed blobs
 * read whole.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class DataStreamTest {

    /** Writes into memory and reads back what was written. */
    static class MemoryTransport implements ByteTransport {
        /**
         * Everything written so far; each read copies a fresh snapshot, so reads may follow
         * writes.
         */
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        /**
         * Next byte to read; only read advances it.
         */
        int readPos;

        public void read(byte[] buffer, int offset, int length) throws IOException {
            byte[] data = written.toByteArray();
            // A short read throws instead of returning fewer bytes, as a stream ending early
            // would.
            if (readPos + length > data.length) {
                throw new IOException("End of File reached");
            }
            System.arraycopy(data, readPos, buffer, offset, length);
            readPos += length;
        }

        public void write(byte[] buffer, int offset, int length) {
            written.write(buffer, offset, length);
        }

        public void flush() {
        }
    }

    @Test
    public void numbersAndStringsReadBackAsWritten() throws IOException {
        MemoryTransport memory = new MemoryTransport();
        DataStream stream = new DataStream(memory);
        stream.writeTag(42);
        stream.writeInt(-1);
        stream.writeLong(Long.MIN_VALUE + 5);
        stream.writeDouble(46.6863D);
        stream.writeBoolean(true);
        stream.writeString("Grindelwald \u00e9");

        // Tag 42 and int -1 both take four big-endian bytes: 00 00 00 2A, then FF FF FF FF.
        assertArrayEquals(new byte[] { 0, 0, 0, 42, -1, -1, -1, -1 },
                java.util.Arrays.copyOf(memory.written.toByteArray(), 8));
        assertEquals(42, stream.readTag());
        assertEquals(-1, stream.readInt());
        assertEquals(Long.MIN_VALUE + 5, stream.readLong());
        assertEquals(46.6863D, stream.readDouble(), 0.0D);
        assertTrue(stream.readBoolean());
        assertEquals("Grindelwald \u00e9", stream.readString());
    }

    @Test
    public void longStringIsCutAndTheRestSkipped() throws IOException {
        MemoryTransport memory = new MemoryTransport();
        DataStream stream = new DataStream(memory);
        StringBuffer text = new StringBuffer();
        // 1500 characters cycling through a to z.
        for (int i = 0; i < 1500; i++) {
            text.append((char) ('a' + i % 26));
        }
        stream.writeString(text.toString());
        stream.writeInt(7);

        // Only the first 1024 characters come back, yet the other 476 are consumed, since the int
        // after them still reads 7.
        assertEquals(text.toString().substring(0, 1024), stream.readString());
        assertEquals(7, stream.readInt());
    }

    @Test
    public void negativeLengthIsRefused() throws IOException {
        MemoryTransport memory = new MemoryTransport();
        DataStream stream = new DataStream(memory);
        // A bare -3, read where a string's length prefix is expected.
        stream.writeInt(-3);
        try {
            stream.readString();
            fail();
        } catch (IOException e) {
            assertEquals("Invalid length: -3", e.getMessage());
        }
    }

    @Test
    public void blobIsReadWhole() throws IOException {
        MemoryTransport memory = new MemoryTransport();
        DataStream stream = new DataStream(memory);
        // 3000 bytes with only the last one non-zero, so a short or shifted read would show.
        byte[] png = new byte[3000];
        png[2999] = 9;
        stream.writeLengthPrefixed(png, 0, png.length);

        assertArrayEquals(png, stream.readRemaining());
    }
}
