/*
 * PC/SC exception for an invalid value. It overrides getErrorCode to report the
 * SCARD_E_INVALID_VALUE value from PcscErrorCodes.
 */
package ru.ralvitor.rtcore.exception.pcsc;

import ru.ralvitor.rtcore.pcsc.PcscErrorCodes;

public class InvalidValueException extends PcscException {
    public InvalidValueException(String description) {
        super(description);
    }

    @Override
    public int getErrorCode() {
        return PcscErrorCodes.SCARD_E_INVALID_VALUE.getValue();
    }
}
