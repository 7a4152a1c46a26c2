/*
 * Encodes the access state in one int counter: 0 means free, -1 means exclusive, and a positive
 * value counts shared opens. getMode derives the mode from the counter on every call, and each
 * open or close changes it and returns the new mode.
 */
package ru.ralvitor.rtcore.reader.card;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.SharingViolationException;
import ru.ralvitor.rtcore.exception.pcsc.UnexpectedException;

/**
 * Подсчет количества открытий в разных режимах доступа.
 */
class AccessModeImpl implements AccessMode {
    /**
     * Negative, so it can never collide with a shared open count.
     */
    private static final int EXCLUSIVE_COUNT = -1;

    private int mOpenCount = 0;

    @Override
    public Mode getMode() {
        if (mOpenCount == 0) {
            return Mode.NOT_IN_USE;
        }
        if (mOpenCount == EXCLUSIVE_COUNT) {
            return Mode.EXCLUSIVE;
        }
        if (mOpenCount == 1) {
            return Mode.SHARED_SINGLE;
        }
        if (mOpenCount > 1) {
            return Mode.SHARED_MULTIPLE;
        }
        // Only other negative counts reach here, and no method in this class sets one.
        throw new IllegalStateException("Unexpected open count in card's access mode");
    }

    @Override
    public Mode openExclusive() throws PcscException {
        // Exclusive access needs no holds at all, shared ones included.
        if (Mode.NOT_IN_USE != getMode()) {
            throw new SharingViolationException("Card is in use");
        }
        mOpenCount = EXCLUSIVE_COUNT;
        return getMode();
    }

    @Override
    public Mode openShared() throws PcscException {
        if (Mode.EXCLUSIVE == getMode()) {
            throw new SharingViolationException("Card is in exclusive access mode");
        }
        // Example: 0 becomes 1 (SHARED_SINGLE), and a second call makes it 2 (SHARED_MULTIPLE).
        mOpenCount++;
        return getMode();
    }

    @Override
    public Mode close() throws PcscException {
        // An exclusive hold drops straight to 0, while a shared hold releases one opener; for
        // example a count of 2 becomes 1, which is SHARED_SINGLE.
        switch (getMode()) {
            case NOT_IN_USE:
                throw new UnexpectedException("Card hasn't been connected");
            case EXCLUSIVE:
                resetOpenCounter();
                break;
            case SHARED_SINGLE:
            case SHARED_MULTIPLE:
                mOpenCount--;
                break;
            default:
                throw new IllegalStateException("Unexpected access mode state in card");
        }
        return getMode();
    }

    @Override
    public Mode resetOpenCounter() {
        // Clears every hold whatever the current state.
        mOpenCount = 0;
        return getMode();
    }
}
