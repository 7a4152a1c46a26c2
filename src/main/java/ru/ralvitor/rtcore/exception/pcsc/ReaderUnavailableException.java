/*
 * PC/SC exception for a reader that cannot be reached. It overrides getErrorCode to report the
 * SCARD_E_READER_UNAVAILABLE value from PcscErrorCodes.
 */
package ru.ralvitor.rtcore.exception.pcsc;

import ru.ralvitor.rtcore.pcsc.PcscErrorCodes;

public class ReaderUnavailableException extends PcscException {
    public ReaderUnavailableException(String description) {
        super(description);
    }

    @Override
    public int getErrorCode() {
        return PcscErrorCodes.SCARD_E_READER_UNAVAILABLE.getValue();
    }
}
