/*
 * PC/SC exception for NFC failures. It can wrap a cause, and its getErrorCode maps every instance
 * to the single SCARD_F_INTERNAL_ERROR value from PcscErrorCodes.
 */
package ru.ralvitor.rtcore.exception.pcsc;

import ru.ralvitor.rtcore.pcsc.PcscErrorCodes;

public class NfcException extends PcscException {
    public NfcException(String description) {
        super(description);
    }

    public NfcException(String description, Throwable throwable) {
        super(description, throwable);
    }

    public NfcException(Throwable t) {
        super(t);
    }

    @Override
    public int getErrorCode() {
        return PcscErrorCodes.SCARD_F_INTERNAL_ERROR.getValue();
    }
}
