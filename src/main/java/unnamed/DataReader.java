package unnamed;

import java.io.IOException;

/**
 * Source of connections; read may block and can be interrupted.
 */
public interface DataReader
{
    StubHttpConnection read() throws IOException, InterruptedException;
}
