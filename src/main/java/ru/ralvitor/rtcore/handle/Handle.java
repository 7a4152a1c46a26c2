/*
 * Defines the handle contract that PC/SC-style calls use on one reader. It also defines the value
 * types those calls exchange: share mode, disposition, transmit result and I/O request. The static
 * getInstance validates the requested protocol against the caller's preferred-protocol bitmask,
 * then builds a HandleImpl. Because the handle extends PcscReader.StateListener, the reader can
 * notify it of resets made through other handles.
 */
package ru.ralvitor.rtcore.handle;

import androidx.annotation.WorkerThread;

import java.nio.ByteBuffer;
import java.util.Objects;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.ProtoMismatchException;
import ru.ralvitor.rtcore.exception.pcsc.UnsupportedFeatureException;
import ru.ralvitor.rtcore.reader.AllPcscReaderManager;
import ru.ralvitor.rtcore.reader.PcscReader;
import ru.ralvitor.rtcore.reader.atr.Atr;
import ru.ralvitor.rtcore.reader.card.Apdu;

/**
 * Дескриптор ридера, используемый в методах транслированного PC/SC.
 * Все методы класса работают только в однопоточном режиме.
 */
@WorkerThread
public interface Handle extends PcscReader.StateListener {

    /**
     * Share mode requested when connecting to the card. Its integer values are the ones callers
     * pass in and that fromValue maps back.
     */
    enum ShareMode {
        EXCLUSIVE(1),
        SHARED(2);
        private final int mValue;

        ShareMode(int mode) {
            mValue = mode;
        }

        /**
         * Linear search over the constants. For example, 2 yields SHARED, while an unknown value
         * such as 3 throws UnsupportedFeatureException instead of returning null.
         */
        public static ShareMode fromValue(int shareMode) throws UnsupportedFeatureException {
            for (ShareMode val : values()) {
                if (val.mValue == shareMode) {
                    return val;
                }
            }
            throw new UnsupportedFeatureException("Unsupported card share mode: " + shareMode);
        }
    }

    /**
     * Pairs what to do with the card with the handle that asked for it. The source handle lets
     * listeners such as HandleImpl.onReaderReset ignore resets that they requested themselves.
     * Both fields are required and non-null.
     */
    class Disposition {
        public final Type value;
        public final Handle sourceHandle;

        public Disposition(Type value, Handle sourceHandle) {
            this.value = Objects.requireNonNull(value);
            this.sourceHandle = Objects.requireNonNull(sourceHandle);
        }

        public enum Type {
            LEAVE_CARD(0),
            RESET_CARD(1);
            private final int mValue;

            Type(int disposition) {
                mValue = disposition;
            }

            /**
             * Maps 0 to LEAVE_CARD and 1 to RESET_CARD. Any other value throws
             * UnsupportedFeatureException.
             */
            public static Type fromValue(int disposition) throws UnsupportedFeatureException {
                for (Type val : values()) {
                    if (val.mValue == disposition) {
                        return val;
                    }
                }
                throw new UnsupportedFeatureException("Unsupported card disposition: " + disposition);
            }
        }
    }

    /**
     * Response buffer of a transmit together with the receive PCI. Its constructor is
     * package-private, so only this package creates results.
     */
    class TransmitResult {
        public final ByteBuffer buffer;
        public final ScardIoRequest receivedPci;

        TransmitResult(ByteBuffer buffer, ScardIoRequest receivedPci) {
            this.buffer = Objects.requireNonNull(buffer);
            this.receivedPci = Objects.requireNonNull(receivedPci);
        }
    }

    /**
     * Protocol plus protocol control data for a send or a receive. HandleImpl accepts only an
     * instance whose protocol equals the handle's own and whose pciData is empty.
     */
    class ScardIoRequest {
        public final int protocol;
        public final ByteBuffer pciData;

        /**
         * Uses a zero-capacity buffer, so the PCI data has a limit of 0, which is what
         * HandleImpl.checkSendPci requires.
         */
        public ScardIoRequest(int protocol) {
            this(protocol, ByteBuffer.allocate(0));
        }

        public ScardIoRequest(int protocol, ByteBuffer pciData) {
            this.protocol = protocol;
            this.pciData = Objects.requireNonNull(pciData);
        }
    }

    static Handle getInstance(
            AllPcscReaderManager allPcscReaderManager,
            PcscReader reader,
            int protocol,
            ShareMode shareMode,
            int preferredProtocols) throws PcscException {
        // The protocol must be one of the bits in the preferred mask. For example, protocol 2 with
        // mask 3 gives 3 & 2 = 2 and passes, while mask 1 gives 0 and throws. This check runs
        // first, so protocol 4 with mask 3 fails here as a mismatch and not as unsupported.
        if (0 == (preferredProtocols & protocol)) {
            throw new ProtoMismatchException("Protocols mismatch, protocol: " + protocol +
                    ", preferredProtocols: " + preferredProtocols);
        }
        // Поддерживаются только протоколы T=0 (1) и T=1 (2).
        if (protocol != 1 && protocol != 2) {
            throw new UnsupportedFeatureException("Unsupported card protocol: " + protocol);
        }

        // Construction connects to the card, so a connect failure surfaces from this call.
        return new HandleImpl(allPcscReaderManager, reader, protocol, shareMode);
    }

    /**
     * Закрытие дескриптора.
     */
    void close(Disposition.Type disposition) throws PcscException;

    /**
     * Переподключение к ридеру.
     */
    void reconnect(
            Disposition.Type disposition,
            ShareMode shareMode,
            int preferredProtocols) throws PcscException;

    /**
     * Начало ридер-транзакции.
     */
    void beginTransaction() throws PcscException;

    /**
     * Конец ридер-транзакции.
     */
    void endTransaction(Disposition.Type disposition) throws PcscException;

    /**
     * Отправка APDU-команды и приём APDU-ответа на неё.
     */
    TransmitResult transmit(Apdu apdu, ScardIoRequest sendPci) throws PcscException;

    /**
     * Возвращает название ридера.
     */
    String getName() throws PcscException;

    /**
     * Возвращает состояние ридера.
     */
    int getState();

    /**
     * Возвращает статус ридера.
     */
    int getStatus();

    /**
     * Возвращает ATR ридера.
     */
    Atr getAtr() throws PcscException;

    /**
     * Возвращает используемый протокол.
     */
    int getProtocol();
}
