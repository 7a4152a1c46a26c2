/*
 * IOException subtype that carries only a description, so callers that catch IOException also
 * catch it.
 */
package ru.ralvitor.rtcore.exception;

import java.io.IOException;

public class ConnectionClosedException extends IOException {
    public ConnectionClosedException(String description) {
        super(description);
    }
}
