/*
 * PC/SC exception for a cancelled action. It overrides getErrorCode to report the
 * SCARD_E_CANCELLED value from PcscErrorCodes.
 */
package ru.ralvitor.rtcore.exception.pcsc;

import ru.ralvitor.rtcore.pcsc.PcscErrorCodes;

public class ActionCancelledException extends PcscException {
    public ActionCancelledException(String description) {
        super(description);
    }

    @Override
    public int getErrorCode() {
        return PcscErrorCodes.SCARD_E_CANCELLED.getValue();
    }
}
