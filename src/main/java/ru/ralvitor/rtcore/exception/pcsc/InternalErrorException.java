/*
 * Reports an unexpected failure inside the library to a PC/SC client as the internal-error code.
 * Its constructors take a description, a cause, or both.
 */
package ru.ralvitor.rtcore.exception.pcsc;

import ru.ralvitor.rtcore.pcsc.PcscErrorCodes;

public class InternalErrorException extends PcscException {
    public InternalErrorException(String description) {
        super(description);
    }

    public InternalErrorException(String description, Throwable throwable) {
        super(description, throwable);
    }

    public InternalErrorException(Throwable t) {
        super(t);
    }

    /**
     * The code is fixed whatever the cause, so clients see SCARD_F_INTERNAL_ERROR for any wrapped
     * exception.
     */
    @Override
    public int getErrorCode() {
        return PcscErrorCodes.SCARD_F_INTERNAL_ERROR.getValue();
    }
}
