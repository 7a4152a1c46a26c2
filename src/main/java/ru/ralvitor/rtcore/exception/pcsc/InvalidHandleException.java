/*
 * PC/SC exception for an invalid handle. It overrides getErrorCode to report the
 * SCARD_E_INVALID_HANDLE value from PcscErrorCodes.
 */
package ru.ralvitor.rtcore.exception.pcsc;

import ru.ralvitor.rtcore.pcsc.PcscErrorCodes;

public class InvalidHandleException extends PcscException {
    public InvalidHandleException(String description) {
        super(description);
    }

    @Override
    public int getErrorCode() {
        return PcscErrorCodes.SCARD_E_INVALID_HANDLE.getValue();
    }
}
