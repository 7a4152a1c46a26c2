package ru.ralvitor.rtcore.bluetooth.device.exception;

/**
 * Ошибка, возникающая, когда возникают ошибки во время записи или чтения потока данных.
 */
public class BrokenStreamBtException extends BtException {
    /**
     * Message-only variant, for stream failures that have no underlying exception.
     */
    public BrokenStreamBtException(String description) {
        super(description);
    }

    /**
     * Keeps the underlying I/O failure as the cause, so its stack trace is preserved.
     */
    public BrokenStreamBtException(String description, Throwable throwable) {
        super(description, throwable);
    }

    public BrokenStreamBtException(Throwable t) {
        super(t);
    }
}
