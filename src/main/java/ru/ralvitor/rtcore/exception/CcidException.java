/*
 * Checked exception that carries only a text description, with no cause and no error code.
 */
package ru.ralvitor.rtcore.exception;

public class CcidException extends Exception {
    public CcidException(String description) {
        super(description);
    }
}
