/*
 * PC/SC exception for a bad parameter. It overrides getErrorCode to report the
 * SCARD_E_INVALID_PARAMETER value from PcscErrorCodes.
 */
package ru.ralvitor.rtcore.exception.pcsc;

import ru.ralvitor.rtcore.pcsc.PcscErrorCodes;

public class InvalidParameterException extends PcscException {
    public InvalidParameterException(String description) {
        super(description);
    }

    @Override
    public int getErrorCode() {
        return PcscErrorCodes.SCARD_E_INVALID_PARAMETER.getValue();
    }
}
