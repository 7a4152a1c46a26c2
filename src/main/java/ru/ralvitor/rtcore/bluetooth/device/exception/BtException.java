/*
 * Base checked exception for Bluetooth errors. Its constructors are package-private, so only
 * subclasses in this package can create it.
 */
package ru.ralvitor.rtcore.bluetooth.device.exception;

/**
 * Ошибка, возникающая при работе с bluetooth.
 */
public class BtException extends Exception {
    BtException(String description) {
        super(description);
    }

    BtException(String description, Throwable throwable) {
        super(description, throwable);
    }

    BtException(Throwable t) {
        super(t);
    }
}
