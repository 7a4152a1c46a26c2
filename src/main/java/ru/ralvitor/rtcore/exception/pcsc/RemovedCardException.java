/*
 * PC/SC exception for a removed card. It overrides getErrorCode to report the SCARD_W_REMOVED_CARD
 * value from PcscErrorCodes.
 */
package ru.ralvitor.rtcore.exception.pcsc;

import ru.ralvitor.rtcore.pcsc.PcscErrorCodes;

public class RemovedCardException extends PcscException {
    public RemovedCardException(String description) {
        super(description);
    }

    @Override
    public int getErrorCode() {
        return PcscErrorCodes.SCARD_W_REMOVED_CARD.getValue();
    }
}
