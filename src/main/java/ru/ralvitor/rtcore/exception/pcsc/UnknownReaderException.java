/*
 * PC/SC exception for an unknown reader. It overrides getErrorCode to report the
 * SCARD_E_UNKNOWN_READER value from PcscErrorCodes.
 */
package ru.ralvitor.rtcore.exception.pcsc;

import ru.ralvitor.rtcore.pcsc.PcscErrorCodes;

public class UnknownReaderException extends PcscException {
    public UnknownReaderException(String description) {
        super(description);
    }

    @Override
    public int getErrorCode() {
        return PcscErrorCodes.SCARD_E_UNKNOWN_READER.getValue();
    }
}
