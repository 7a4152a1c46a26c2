/*
 * PC/SC exception for a card that was reset. It overrides getErrorCode to report the
 * SCARD_W_RESET_CARD value from PcscErrorCodes.
 */
package ru.ralvitor.rtcore.exception.pcsc;

import ru.ralvitor.rtcore.pcsc.PcscErrorCodes;

public class ResetCardException extends PcscException {
    public ResetCardException(String description) {
        super(description);
    }

    @Override
    public int getErrorCode() {
        return PcscErrorCodes.SCARD_W_RESET_CARD.getValue();
    }
}
