/*
 * A card in one physical reader, shared by several handles. connect and disconnect count opens
 * through the builder's access mode and keep one transmitter open while the card is in use.
 * transmit and resets use that transmitter under this object's monitor. lock and unlock serialize
 * transactions through the builder's transaction state. State-change and reset notifications are
 * sent after the monitor is released, and after close every pending and later lock call fails.
 */
package ru.ralvitor.rtcore.reader.card;

import androidx.annotation.AnyThread;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.Objects;

import ru.ralvitor.rtcore.exception.pcsc.InternalErrorException;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.PhysicalReader;
import ru.ralvitor.rtcore.reader.atr.Atr;
import ru.ralvitor.rtcore.reader.state.ReaderStateEvent;
import ru.ralvitor.shared.utility.CloseableLock;
import ru.ralvitor.shared.utility.Logger;

@AnyThread
class CardImpl implements Card {
    /**
     * Holds every collaborator the card uses (reader, physical reader, APDU exchange, access mode,
     * notifier and transaction state), and the card reaches them only through it.
     */
    private final Builder mBuilder;
    private final Atr mAtr;

    /**
     * Non-null from the connect that opens it until the disconnect or close that releases it; read
     * and written only under this object's monitor.
     */
    @Nullable
    private PhysicalReader.Transmitter mTransmitter;

    CardImpl(Builder builder) throws PcscException {
        mBuilder = Objects.requireNonNull(builder);
        // The ATR is read once, through a transmitter that is closed straight away. An unparsable
        // or non-Ralvitor ATR makes construction fail with InternalErrorException.
        mAtr = initialReceiveAtr();

        Logger.d(getClass().getName(), () -> "Card created " + mAtr);
    }

    private Atr initialReceiveAtr() throws PcscException {
        try (PhysicalReader.Transmitter transmitter = mBuilder.physicalReader.openTransmitter()) {
            Atr atr = Atr.parse(mBuilder.apduExchange.receiveAtr(transmitter));
            if (!atr.isRalvitorAtr()) {
                throw new InternalErrorException(atr + " is not Ralvitor ATR");
            }
            return atr;
        } catch (Atr.AtrParsingException e) {
            throw new InternalErrorException(e);
        }
    }

    @Override
    public void connect(Handle.ShareMode shareMode) throws PcscException {
        // Built inside the monitor but sent in the outer finally, so listeners run outside this
        // card's monitor.
        ReaderStateEvent event = null;

        try {
            synchronized (this) {
                // When open reports SHARED_MULTIPLE, the existing transmitter is reused and no
                // state event is sent; any other result opens a new transmitter.
                if (mBuilder.accessMode.open(shareMode) == AccessMode.Mode.SHARED_MULTIPLE) {
                    return;
                }

                try {
                    mTransmitter = mBuilder.physicalReader.openTransmitter();
                    event = new ReaderStateEvent(mBuilder.reader, getState());
                } catch (Exception e) {
                    // Balances the open just counted in the access mode, so a failed connect does
                    // not leave a handle counted before the exception is rethrown.
                    mBuilder.accessMode.close();

                    throw e;
                }
            }
        } finally {
            if (event != null) {
                mBuilder.notifier.notifyStateChanged(event);
            }
        }
    }

    @Override
    public void disconnect(Handle.Disposition disposition) throws PcscException {
        boolean wasReset = false;
        ReaderStateEvent event = null;

        try {
            synchronized (this) {
                // Only a close that reports NOT_IN_USE resets the card, if asked, and releases the
                // transmitter; other results leave the transmitter open and send nothing.
                if (mBuilder.accessMode.close() == AccessMode.Mode.NOT_IN_USE) {
                    try {
                        if (disposition.value == Handle.Disposition.Type.RESET_CARD) {
                            mBuilder.apduExchange.reset(requireTransmitter());

                            // Set only after reset returns, so a reset that throws sends no reset
                            // notification.
                            wasReset = true;
                        }
                    } finally {
                        // The nested finally blocks close the transmitter, clear the field and
                        // build the event even when the reset or the close throws.
                        try {
                            requireTransmitter().close();
                        } finally {
                            mTransmitter = null;
                            event = new ReaderStateEvent(mBuilder.reader, getState());
                        }
                    }
                }
            }
        } finally {
            // The reset is announced before the state change, and both are sent outside the
            // monitor.
            if (wasReset) {
                mBuilder.notifier.notifyReset(disposition.sourceHandle);
            }

            if (event != null) {
                mBuilder.notifier.notifyStateChanged(event);
            }
        }
    }

    @Override
    public void reconnect(Handle.Disposition disposition, Handle.ShareMode shareMode)
            throws PcscException {
        boolean wasReset = false;

        try {
            synchronized (this) {
                // Saved so the previous share mode can be restored if the reset below fails.
                AccessMode.Mode backupAccessMode = mBuilder.accessMode.getMode();

                // Only the share mode changes and the current transmitter stays in place, so a
                // reset request needs an earlier connect or requireTransmitter throws.
                mBuilder.accessMode.reopen(shareMode);

                try {
                    if (disposition.value == Handle.Disposition.Type.RESET_CARD) {
                        mBuilder.apduExchange.reset(requireTransmitter());

                        wasReset = true;
                    }
                } catch (Exception e) {
                    // Puts back the saved mode, then rethrows the original exception.
                    mBuilder.accessMode.reopen(backupAccessMode.asShareMode());

                    throw e;
                }
            }

        } finally {
            if (wasReset) {
                mBuilder.notifier.notifyReset(disposition.sourceHandle);
            }
        }
    }

    @Override
    public void lock() throws PcscException {
        try (CloseableLock ignore = CloseableLock.lock(mBuilder.transactionState.lock)) {
            // The loop rechecks after every wakeup, because unlock signals only one waiter and
            // another caller may take the lock first.
            while (!mBuilder.transactionState.isClosed && mBuilder.transactionState.isLocked) {
                mBuilder.transactionState.condition.await();
            }

            // close sets isClosed and signals all waiters, so blocked callers end here instead of
            // taking the lock.
            if (mBuilder.transactionState.isClosed) {
                throw new InternalErrorException("Card was closed");
            }

            mBuilder.transactionState.isLocked = true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an
            // InternalErrorException.
            Thread.currentThread().interrupt();
            Logger.i(getClass().getName(), e, e::getMessage);
            throw new InternalErrorException(e);
        }
    }

    @Override
    public void unlock(Handle.Disposition disposition) throws PcscException {
        // The outer finally always releases the transaction lock; with RESET_CARD the reset
        // notification is sent even when the reset itself throws.
        try {
            if (disposition.value != Handle.Disposition.Type.RESET_CARD) {
                return;
            }

            try {
                synchronized (this) {
                    mBuilder.apduExchange.reset(requireTransmitter());
                }
            } finally {
                mBuilder.notifier.notifyReset(disposition.sourceHandle);
            }
        } finally {
            try (CloseableLock ignore = CloseableLock.lock(mBuilder.transactionState.lock)) {
                mBuilder.transactionState.isLocked = false;
                // signal wakes one caller blocked in lock, which then rechecks isLocked.
                mBuilder.transactionState.condition.signal();
            }
        }
    }

    @Override
    public synchronized ByteBuffer transmit(Apdu apdu) throws PcscException {
        return requireTransmitter().transmit(apdu);
    }

    @Override
    public int getState() {
        AccessMode.Mode mode;
        synchronized (this) {
            mode = mBuilder.accessMode.getMode();
        }

        int state = 32;
        if (mode == AccessMode.Mode.EXCLUSIVE) {
            state |= 0x80;
        } else if (mode == AccessMode.Mode.SHARED_MULTIPLE
                || mode == AccessMode.Mode.SHARED_SINGLE) {
            state |= 0x100;
        }

        return state;
    }

    @Override
    public Atr getAtr() {
        return mAtr;
    }

    @Override
    public String getReaderNamePrefix() {
        return mBuilder.reader.getReaderNamePrefix();
    }

    @Override
    public void close() throws PcscException {
        Logger.d(getClass().getName(), () -> "Card closing");

        ReaderStateEvent event = null;

        try {
            synchronized (this) {
                mBuilder.accessMode.resetOpenCounter();

                try {
                    if (mTransmitter != null) {
                        mTransmitter.close();
                    }
                } finally {
                    mTransmitter = null;

                    event = new ReaderStateEvent(mBuilder.reader, 9);
                }
            }
        } finally {
            try (CloseableLock ignore = CloseableLock.lock(mBuilder.transactionState.lock)) {
                // isClosed makes pending and later lock calls throw, and isLocked is cleared so no
                // transaction is left holding the card.
                mBuilder.transactionState.isClosed = true;
                mBuilder.transactionState.isLocked = false;
                mBuilder.transactionState.condition.signalAll();
            }

            if (event != null) {
                mBuilder.notifier.notifyStateChanged(event);
            }
        }
    }

    /**
     * Every caller holds this object's monitor; a null field means no transmitter is open.
     */
    private PhysicalReader.Transmitter requireTransmitter() {
        if (mTransmitter == null) {
            throw new IllegalStateException("There is no active transmitter");
        } else {
            return mTransmitter;
        }
    }
}
