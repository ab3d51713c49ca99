package unnamed;

import java.io.IOException;

/**
 * Byte source and sink under a DataStream: read fills exactly length bytes, write sends them,
 * flush ends a message.
 */
public interface ByteTransport {
    /**
     * Returns only once all length bytes are in buffer; there is no short count.
     */
    void read(byte[] buffer, int offset, int length) throws IOException;

    void write(byte[] buffer, int offset, int length) throws IOException;

    void flush() throws IOException;
}
