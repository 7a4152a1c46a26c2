/*
 * PC/SC exception for a transaction error. It overrides getErrorCode to report the
 * SCARD_E_NOT_TRANSACTED value from PcscErrorCodes.
 */
package ru.ralvitor.rtcore.exception.pcsc;

import ru.ralvitor.rtcore.pcsc.PcscErrorCodes;

public class NotTransactedException extends PcscException {
    public NotTransactedException(String description) {
        super(description);
    }

    @Override
    public int getErrorCode() {
        return PcscErrorCodes.SCARD_E_NOT_TRANSACTED.getValue();
    }
}
