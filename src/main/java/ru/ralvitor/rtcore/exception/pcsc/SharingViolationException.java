/*
 * PC/SC exception for a sharing conflict on a reader. It overrides getErrorCode to report the
 * SCARD_E_SHARING_VIOLATION value from PcscErrorCodes.
 */
package ru.ralvitor.rtcore.exception.pcsc;

import ru.ralvitor.rtcore.pcsc.PcscErrorCodes;

public class SharingViolationException extends PcscException {
    public SharingViolationException(String description) {
        super(description);
    }

    @Override
    public int getErrorCode() {
        return PcscErrorCodes.SCARD_E_SHARING_VIOLATION.getValue();
    }
}
