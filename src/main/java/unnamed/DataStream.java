/*
 * Frames a message protocol. Fixed-width numbers pass through encodeLong and decodeLong, booleans
 * travel as one byte, doubles as their 8-byte bit pattern, and strings and byte blocks behind a
 * 4-byte length. Numbers are staged in buffer at position before each transfer, so every read
 * overwrites whatever the last call left there. Writes go straight to the transport, and
 * readRemaining can resume a block kept in pending.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Big-endian binary reader and writer over a ByteTransport; the 1024-byte scratch buffer is reused
 * by number and string calls.
 */
public class DataStream {
    public ByteTransport stream;
    public byte[] buffer;
    /**
     * Offset inside buffer where numbers and strings are staged; it is 0 as constructed.
     */
    public int position;
    /**
     * The block being filled by readRemaining; while it is non-null, the next call continues at
     * pendingPos instead of reading a new length.
     */
    public byte[] pending = null;
    public int pendingPos = 0;

    public DataStream(ByteTransport transport) {
        stream = transport;
        buffer = new byte[1024];
        position = 0;
    }

    public final void readBytes(byte[] buffer, int offset, int length) throws IOException {
        stream.read(buffer, offset, length);
    }

    public final void writeBytes(byte[] buffer, int offset, int length) throws IOException {
        stream.write(buffer, offset, length);
    }

    /** Ends one message. */
    public final void flush() throws IOException {
        stream.flush();
    }

    /**
     * Three bytes go out as 00 00 00 03 followed by the data.
     */
    public final void writeLengthPrefixed(byte[] buffer, int offset, int length) throws IOException {
        writeInt(length);
        writeBytes(buffer, offset, length);
    }

    /**
     * Discards in chunks of up to 1024 bytes, so 2500 is read as 1024, 1024 and 452. A negative
     * count fails when the array is sized.
     */
    public final void skip(int count) throws IOException {

        int length = count;
        // Its own scratch array, so the first bytes of a string cut by readLimited stay.
        byte[] buffer = new byte[Math.min(count, this.buffer.length)];
        
        while (length > 0) {
            int limit = (length > buffer.length) ? buffer.length : length;
            readBytes(buffer, 0, limit);
            length -= limit;
        }
    }

    /**
     * Reads a 4-byte length, stores at most limit bytes, discards the rest and returns how many
     * were stored: length 1500 with limit 1024 keeps 1024 and skips 476.
     */
    public final int readLimited(byte[] buffer, int offset, int limit) throws IOException {

        int length = readInt();
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        int bytesRead = Math.min(length, limit);
        readBytes(buffer, offset, bytesRead);
        
        if (length > limit) {
            skip(length - limit);
            length = limit;
        }
        
        return Math.min(length, limit);
    }

    public final byte[] readRemaining() throws IOException {
        
        if (pending == null) {
            int length = readInt();
            if (length < 0) {
                throw new IOException("Invalid length: " + length);
            }
            pending = new byte[length];
            pendingPos = 0;
        }
            
        readBytes(pending, pendingPos, pending.length - pendingPos);
        
        byte[] data = pending;
        pending = null;
        pendingPos = 0;
        
        return data;
    }

    /**
     * Decodes big-endian unsigned bytes, so bytes 01 02 give 258. More than 8 bytes shifts the
     * first ones out of the long.
     */
    public static long decodeLong(byte[] buffer, int offset, int count) {
        
        long value = 0L;
        
        for (int i = offset; i < count + offset; i++) {
            value *= 256L;
            // Bytes are signed in Java, so -1 becomes 255 here.
            long low = buffer[i];
            if (low < 0L) {
                low += 256L;
            }
            value += low;
        }
        
        return value;
    }

    public final long readNumber(int count) throws IOException {
        readBytes(buffer, position, count);
        return decodeLong(buffer, position, count);
    }

    /**
     * Fills from the last slot backwards with the low byte, so a count under 8 keeps only the low
     * bytes: 258 written in 2 bytes is 01 02.
     */
    public static void encodeLong(byte[] buffer, int offset, int count, long value) {
        for (int i = count + offset - 1; i >= offset; i--) {
            buffer[i] = (byte) value;
            value = value >>> 8;
        }
    }

    public final void writeNumber(long value, int count) throws IOException {
        encodeLong(buffer, position, count, value);
        writeBytes(buffer, position, count);
   }

    public final byte readByte() throws IOException {
        return (byte)readNumber(1);
    }

    public final void writeByte(byte data) throws IOException {
        writeNumber(data, 1);
    }

    /**
     * The 4 bytes come back unsigned, and the cast restores the sign, so FF FF FF FF reads as -1.
     */
    public final int readInt() throws IOException {
        return (int)readNumber(4);
    }

    public final void writeInt(int value) throws IOException {
        writeNumber(value, 4);
    }

    public final long readLong() throws IOException {
        return readNumber(8);
    }

    public final void writeLong(long value) throws IOException {
        writeNumber(value, 8);
    }

    public final void writeBoolean(boolean condition) throws IOException {
        
        byte b = 0;
        
        if (condition) {
            b = 1;
        }
        
        writeByte(b);
    }

    /**
     * Any non-zero byte counts as true.
     */
    public final boolean readBoolean() throws IOException {
        byte b = readByte();
        
        if (b != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    public final void writeDouble(double value) throws IOException {
        writeLong(Double.doubleToLongBits(value));
    }

    /**
     * Uses one byte per character. A string over 1024 bytes keeps only its first 1024, and the
     * rest is skipped; writeString has no such cap.
     */
    public final String readString() throws IOException {
        
        String result = "";
        
        int length = readLimited(buffer, position, buffer.length);        
        
        try {
            result = new String(buffer, position, length, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            result = "";
        }
        
        return result;
    }

    public final void writeString(String text) throws IOException {
        
        byte[] data = text.getBytes("ISO-8859-1");
        writeLengthPrefixed(data, 0, data.length);
    }

    /** A message code or the tag that announces an optional field. */
    public final int readTag() throws IOException {
        return readInt();
    }

    public final void writeTag(int tag) throws IOException {
        writeInt(tag);
    }
}
