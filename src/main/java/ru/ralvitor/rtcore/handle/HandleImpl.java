/*
 * Implements a reader handle over one PcscReader and its card, which may be shared with other
 * handles. Transactions are reference-counted: the card is locked only when the count goes from
 * zero to one and unlocked only when it returns to zero. transmit opens and closes a transaction
 * of its own when the caller holds none. A reset made by another handle sets a flag from any
 * thread, which blocks transactions and transmits until reconnect clears it. After close, the
 * checked methods fail through CloseChecker.
 */
package ru.ralvitor.rtcore.handle;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.ralvitor.rtcore.exception.pcsc.InvalidHandleException;
import ru.ralvitor.rtcore.exception.pcsc.NotTransactedException;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.ProtoMismatchException;
import ru.ralvitor.rtcore.exception.pcsc.RemovedCardException;
import ru.ralvitor.rtcore.exception.pcsc.ResetCardException;
import ru.ralvitor.rtcore.reader.AllPcscReaderManager;
import ru.ralvitor.rtcore.reader.PcscReader;
import ru.ralvitor.rtcore.reader.atr.Atr;
import ru.ralvitor.rtcore.reader.card.Apdu;
import ru.ralvitor.rtcore.reader.state.ReaderStateEvent;
import ru.ralvitor.shared.utility.CloseChecker;
import ru.ralvitor.shared.utility.Logger;

class HandleImpl implements Handle {
    private final PcscReader mReader;
    private final AllPcscReaderManager mAllPcscReaderManager;
    private final CloseChecker mCloseChecker = new CloseChecker();
    private final int mProtocol;
    /**
     * Built once with the handle's protocol and empty PCI data, and returned unchanged in every
     * TransmitResult.
     */
    private final ScardIoRequest mReceivedPci;
    /**
     * Atomic because onReaderReset may run on any thread, while the other methods run on the
     * worker thread.
     */
    private final AtomicBoolean mWasReset = new AtomicBoolean(false);
    /**
     * Transaction nesting depth. It is a plain int because the handle methods are meant for a
     * single thread.
     */
    private int mLockCounter = 0;

    HandleImpl(AllPcscReaderManager allPcscReaderManager, PcscReader reader, int protocol, ShareMode shareMode) throws PcscException {
        mProtocol = protocol;
        mReceivedPci = new ScardIoRequest(mProtocol);
        mAllPcscReaderManager = Objects.requireNonNull(allPcscReaderManager);
        mReader = Objects.requireNonNull(reader);
        // Connect first, so a failed connect leaves no listener behind.
        mReader.getCard().connect(shareMode);
        // Registering only after a successful connect means onReaderReset can affect this handle
        // only once it is connected.
        mReader.addStateListener(this);
    }

    @AnyThread
    @Override
    public void onReaderReset(PcscReader reader, Handle sourceHandle) {
        // Проверяем равенство ссылок, чтобы не устанавливать ResetCardException,
        // если сам же клиент решает перезагрузить карту.
        if (this != sourceHandle) {
            // Once set, beginTransaction and transmit throw ResetCardException until reconnect
            // succeeds.
            mWasReset.set(true);
        }
    }

    @AnyThread
    @Override
    public void onReaderStateChanged(ReaderStateEvent event) {
        // Не используется.
    }

    @Override
    public void close(Disposition.Type disposition) {
        // Marks the handle closed first, so any later checked call throws even if the release
        // steps below fail. close declares no exceptions, so it never reports a card error to its
        // caller.
        mCloseChecker.close();
        mReader.removeStateListener(this);
        if (mLockCounter > 0) {
            try {
                // An outstanding lock is always released with LEAVE_CARD; the caller's disposition
                // is applied only by the disconnect below.
                mReader.getCard().unlock(new Disposition(Disposition.Type.LEAVE_CARD, this));
            } catch (RemovedCardException e) {
                // A removed card is an expected outcome here and is only logged at verbose level;
                // any other PC/SC error is printed and swallowed.
                Logger.v(getClass().getName(), e::getMessage);
            } catch (PcscException e) {
                e.printStackTrace();
            } finally {
                // Resets the count even when unlock fails, so the handle does not keep a nested
                // lock count after close.
                mLockCounter = 0;
            }
        }
        try {
            mReader.getCard().disconnect(new Disposition(disposition, this));
        } catch (RemovedCardException e) {
            Logger.v(getClass().getName(), e::getMessage);
        } catch (PcscException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beginTransaction() throws PcscException {
        mCloseChecker.throwIfClosed();
        if (mWasReset.get()) {
            throw new ResetCardException("Card was reset");
        }
        // Only the outermost begin locks the card. For example, two begins lock once and leave the
        // count at 2.
        if (mLockCounter == 0) {
            mReader.getCard().lock();
        }
        mLockCounter++;
    }

    @Override
    public void endTransaction(Disposition.Type disposition) throws PcscException {
        mCloseChecker.throwIfClosed();
        // An end without a matching begin, with the count at 0, throws NotTransactedException and
        // changes nothing.
        if (mLockCounter <= 0) {
            throw new NotTransactedException("Transaction locks counter is negative");
        }
        mLockCounter--;
        // With two nested begins, the first end drops the count to 1 and does nothing. The second
        // end unlocks with the given disposition.
        if (mLockCounter == 0) {
            mReader.getCard().unlock(new Disposition(disposition, this));
        }
    }

    @Override
    public TransmitResult transmit(Apdu apdu, ScardIoRequest sendPci) throws PcscException {
        // The PCI is validated before the closed check, so a bad sendPci on a closed handle
        // reports ProtoMismatchException.
        checkSendPci(sendPci);
        mCloseChecker.throwIfClosed();
        if (mWasReset.get()) {
            throw new ResetCardException("Card was reset");
        }

        // When the caller holds no transaction, the transmit gets its own lock. The finally block
        // releases it with LEAVE_CARD even if the card transmit throws.
        boolean transactionStarted = false;
        if (mLockCounter == 0) {
            beginTransaction();
            transactionStarted = true;
        }
        try {
            return new TransmitResult(mReader.getCard().transmit(apdu), mReceivedPci);
        } finally {
            if (transactionStarted) {
                endTransaction(Disposition.Type.LEAVE_CARD);
            }
        }
    }

    @Override
    public void reconnect(Disposition.Type disposition, ShareMode shareMode, int preferredProtocols) throws PcscException {
        mCloseChecker.throwIfClosed();
        // Validates against the protocol fixed at creation. For example, with mProtocol 1, a mask
        // of 2 throws and a mask of 3 passes.
        if (0 == (preferredProtocols & mProtocol)) {
            throw new ProtoMismatchException("Protocols mismatch, mProtocol: " + mProtocol +
                    ", preferredProtocols: " + preferredProtocols);
        }
        // protocol не передаём, потому что он должен совпадать с предыдущим.
        mReader.getCard().reconnect(new Disposition(disposition, this), shareMode);
        // Cleared only after the card reconnect returns. If that reconnect throws, the reset flag
        // stays set.
        mWasReset.set(false);
    }

    @Override
    public String getName() throws PcscException {
        mCloseChecker.throwIfClosed();
        return mAllPcscReaderManager.getReaderName(mReader);
    }

    @Override
    public int getState() {
        mCloseChecker.throwIfClosed();
        return mReader.getState();
    }

    @Override
    public int getStatus() {
        mCloseChecker.throwIfClosed();
        return mReader.getStatus();
    }

    /**
     * The only getter here without a closed check, so it still answers after close.
     */
    @Override
    public int getProtocol() {
        return mProtocol;
    }

    @Override
    public Atr getAtr() throws PcscException {
        mCloseChecker.throwIfClosed();
        // Going through getState repeats the closed check and reads the live reader state.
        int state = getState();
        // Бит 0x8 состояния означает, что ATR недоступен.
        if ((state & 8) != 0) {
            throw new InvalidHandleException("Invalid state: " + state);
        }
        return mReader.getCard().getAtr();
    }

    @NonNull
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + " protocol: " + mProtocol + ", reader: " + mReader;
    }

    private void checkSendPci(ScardIoRequest sendPci) throws ProtoMismatchException {
        // A handle created with protocol 1 rejects a sendPci whose protocol is 2, and it rejects
        // any sendPci that carries PCI bytes.
        if (sendPci.protocol != mProtocol || sendPci.pciData.limit() != 0) {
            throw new ProtoMismatchException("Protocols mismatch, mProtocol: " + mProtocol +
                    ", sendPci.protocol: " + sendPci.protocol);
        }
    }
}
