/*
 * Tracks how a card connection is held: unused, exclusive, or shared by one or several openers.
 * Implementations supply the counting. The default methods map a Handle.ShareMode onto
 * openExclusive or openShared, and they make reopen release the current hold before acquiring the
 * new one.
 */
package ru.ralvitor.rtcore.reader.card;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.SharingViolationException;
import ru.ralvitor.rtcore.exception.pcsc.UnsupportedFeatureException;
import ru.ralvitor.rtcore.handle.Handle;

interface AccessMode {
    enum Mode {
        NOT_IN_USE,
        EXCLUSIVE,
        SHARED_SINGLE,
        SHARED_MULTIPLE;

        /**
         * Both shared states map to SHARED; NOT_IN_USE has no share mode and throws.
         */
        Handle.ShareMode asShareMode() {
            switch (this) {
                case EXCLUSIVE:
                    return Handle.ShareMode.EXCLUSIVE;
                case SHARED_SINGLE:
                case SHARED_MULTIPLE:
                    return Handle.ShareMode.SHARED;
                default:
                    throw new IllegalArgumentException(this + " cannot be converted to share mode");
            }
        }
    }

    Mode getMode();

    Mode openExclusive() throws PcscException;

    Mode openShared() throws PcscException;

    Mode resetOpenCounter();

    default Mode open(Handle.ShareMode shareMode) throws PcscException {
        switch (shareMode) {
            case EXCLUSIVE:
                return openExclusive();
            case SHARED:
                return openShared();
            default:
                // Reached only if Handle.ShareMode has a constant other than these two.
                throw new UnsupportedFeatureException("Unsupported card share mode: " + shareMode);
        }
    }

    default Mode reopen(Handle.ShareMode shareMode) throws PcscException {
        // Other shared connections still hold the card, so it cannot become exclusive
        if (shareMode == Handle.ShareMode.EXCLUSIVE && getMode() == Mode.SHARED_MULTIPLE) {
            throw new SharingViolationException("Cannot reopen in " + shareMode + " while in " + getMode());
        }

        // close runs before open, so a single shared hold can be upgraded to exclusive because the
        // card is free once it is released.
        close();
        return open(shareMode);
    }

    Mode close() throws PcscException;
}
