/*
 * Supplies data as a MemoryHttpConnection; reading may fail or be interrupted.
 */
package unnamed;

import java.io.IOException;

public interface DataReader
{
    MemoryHttpConnection read() throws IOException, InterruptedException;
}
