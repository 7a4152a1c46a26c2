/*
 * Abstract root of the PC/SC exceptions, built on ApiException. Its constructors are
 * package-private, so only classes in this package can subclass it.
 */
package ru.ralvitor.rtcore.exception.pcsc;

import ru.ralvitor.rtcore.exception.ApiException;

public abstract class PcscException extends ApiException {
    PcscException(String description) {
        super(description);
    }

    PcscException(String description, Throwable throwable) {
        super(description, throwable);
    }

    PcscException(Throwable t) {
        super(t);
    }
}
