/*
 * Checked exception that carries only a text description, with no cause and no error code.
 */
package ru.ralvitor.rtcore.exception;

public class UnsupportedMessageException extends Exception {
    public UnsupportedMessageException(String description) {
        super(description);
    }
}
