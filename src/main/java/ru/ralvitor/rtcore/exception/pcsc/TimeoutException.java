/*
 * PC/SC exception for a timeout. It can be built from a description or from a cause, and its
 * getErrorCode reports the SCARD_E_TIMEOUT value from PcscErrorCodes.
 */
package ru.ralvitor.rtcore.exception.pcsc;

import ru.ralvitor.rtcore.pcsc.PcscErrorCodes;

public class TimeoutException extends PcscException {
    public TimeoutException(String description) {
        super(description);
    }

    public TimeoutException(Throwable t) {
        super(t);
    }

    @Override
    public int getErrorCode() {
        return PcscErrorCodes.SCARD_E_TIMEOUT.getValue();
    }
}
