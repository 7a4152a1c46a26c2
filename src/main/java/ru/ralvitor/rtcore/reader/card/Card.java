/*
 * Defines the operations of a card session and a Builder that gathers the collaborators for
 * CardImpl. The Builder requires the reader, the physical reader and the notifier, and creates
 * default replaceable parts: a fresh TransactionState, an AccessModeImpl counter and an
 * ApduExchange, any of which setters can swap before build. TransactionState bundles locked and
 * closed flags with a ReentrantLock and a Condition made from it.
 */
package ru.ralvitor.rtcore.reader.card;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.AbstractPcscReader;
import ru.ralvitor.rtcore.reader.PcscReader;
import ru.ralvitor.rtcore.reader.PhysicalReader;
import ru.ralvitor.rtcore.reader.atr.Atr;

/**
 * Интерфейс для работы со смарт-картой.
 */

public interface Card extends AutoCloseable {
    void connect(Handle.ShareMode sharingMode) throws PcscException;

    void disconnect(Handle.Disposition disposition) throws PcscException;

    void reconnect(Handle.Disposition disposition, Handle.ShareMode sharingMode) throws PcscException;

    void lock() throws PcscException;

    void unlock(Handle.Disposition disposition) throws PcscException;

    ByteBuffer transmit(Apdu apdu) throws PcscException;

    /**
     * Get card state
     *
     * @return card state
     */
    int getState();

    Atr getAtr();

    String getReaderNamePrefix();

    /**
     * Narrows AutoCloseable's exception to PcscException, so try-with-resources only has to handle
     * that type.
     */
    @Override
    void close() throws PcscException;

    class Builder {
        final PcscReader reader;
        final PhysicalReader physicalReader;
        final AbstractPcscReader.Notifier notifier;
        TransactionState transactionState;
        AccessMode accessMode;
        ApduExchange apduExchange;

        /**
         * Defaults are created first and replaced by setters; a null argument fails here with
         * NullPointerException.
         */
        public Builder(PcscReader reader, PhysicalReader physicalReader, AbstractPcscReader.Notifier notifier) {
            this.transactionState = new TransactionState();
            this.accessMode = new AccessModeImpl();
            this.apduExchange = new ApduExchange();
            this.reader = Objects.requireNonNull(reader);
            this.physicalReader = Objects.requireNonNull(physicalReader);
            this.notifier = Objects.requireNonNull(notifier);
        }

        /**
         * Setters reject null and return the builder for chaining.
         */
        public Builder setTransactionState(TransactionState transactionState) {
            this.transactionState = Objects.requireNonNull(transactionState);
            return this;
        }

        public Builder setAccessMode(AccessMode accessMode) {
            this.accessMode = Objects.requireNonNull(accessMode);
            return this;
        }

        public Builder setApduExchange(ApduExchange apduExchange) {
            this.apduExchange = Objects.requireNonNull(apduExchange);
            return this;
        }

        public Card build() throws PcscException {
            // Hands the builder itself to CardImpl, which reads its fields.
            return new CardImpl(this);
        }
    }

    /**
     * Fields are package-private and mutable.
     */
    class TransactionState {
        boolean isLocked = false;

        boolean isClosed = false;

        ReentrantLock lock = new ReentrantLock();
        /**
         * The condition is bound to this lock, so await and signal need the lock held.
         */
        Condition condition = lock.newCondition();
    }
}
