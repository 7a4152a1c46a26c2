package ru.ralvitor.shared.utility;

/**
 * Remembers that its owner was closed; the owner's methods call throwIfClosed first.
 */
public class CloseChecker {
    private volatile boolean mClosed = false;

    public void close() {
        mClosed = true;
    }

    public void throwIfClosed() {
        if (mClosed) {
            throw new IllegalStateException("Already closed");
        }
    }
}
