package unnamed;

/**
 * The state of the network as ServerLink's connection attempts see it; state 1 is never set here,
 * and reset() marks the end of an attempt.
 */
public final class NetworkMonitor {
    /**
     * Starts at 0, the same value reset() restores.
     */
    public int state;

    public final void reset() {
        state = 0;
    }
}
