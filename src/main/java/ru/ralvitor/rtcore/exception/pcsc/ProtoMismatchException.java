/*
 * PC/SC exception for a protocol mismatch. It overrides getErrorCode to report the
 * SCARD_E_PROTO_MISMATCH value from PcscErrorCodes.
 */
package ru.ralvitor.rtcore.exception.pcsc;

import ru.ralvitor.rtcore.pcsc.PcscErrorCodes;

public class ProtoMismatchException extends PcscException {
    public ProtoMismatchException(String description) {
        super(description);
    }

    @Override
    public int getErrorCode() {
        return PcscErrorCodes.SCARD_E_PROTO_MISMATCH.getValue();
    }
}
