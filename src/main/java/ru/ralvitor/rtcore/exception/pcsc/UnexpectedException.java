/*
 * PC/SC exception for an unexpected failure. It overrides getErrorCode to report the
 * SCARD_E_UNEXPECTED value from PcscErrorCodes.
 */
package ru.ralvitor.rtcore.exception.pcsc;

import ru.ralvitor.rtcore.pcsc.PcscErrorCodes;

public class UnexpectedException extends PcscException {
    public UnexpectedException(String description) {
        super(description);
    }

    @Override
    public int getErrorCode() {
        return PcscErrorCodes.SCARD_E_UNEXPECTED.getValue();
    }
}
