/*
 * Wraps an InputStreamReader and keeps in charsRead a running total of what each single read, bulk
 * read and skip call returns, so a caller can see how much of the input has been consumed so far.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public final class CountingReader extends InputStreamReader {
    public long charsRead;

    public CountingReader(InputStream inputStream, String encoding) throws UnsupportedEncodingException {
        super(inputStream, encoding);

        charsRead = 0;
    }

    public final int read() throws IOException {
        charsRead++;
        return super.read();
    }

    public final int read(char[] cbuf, int off, int len) throws
        IOException {
        int readCount = super.read(cbuf, off, len);

        charsRead += readCount;
        return readCount;
    }

    /**
     * Adds the count that the underlying skip reports, which can be less than n near the end of
     * the input.
     */
    public final long skip(long n) throws IOException {
        long skipCount = super.skip(n);

        charsRead += skipCount;
        return skipCount;
    }

}
