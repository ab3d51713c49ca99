package unnamed;

/**
 * Lets one thread at a time write a request; release works without an acquire.
 */
public final class Lock {
    private boolean held;

    public final synchronized void acquire() {
        while (held) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt returns without setting held, and the caller proceeds anyway.
                return;
            }
        }
        held = true;
    }

    public final synchronized void release() {
        held = false;
        // Wakes one waiter, which checks held again in its loop.
        notify();
    }
}
