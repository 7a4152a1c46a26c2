/*
 * PC/SC exception for an unsupported mode, protocol or value. It overrides getErrorCode to report
 * the SCARD_E_UNSUPPORTED_FEATURE value from PcscErrorCodes.
 */
package ru.ralvitor.rtcore.exception.pcsc;

import ru.ralvitor.rtcore.pcsc.PcscErrorCodes;

public class UnsupportedFeatureException extends PcscException {
    public UnsupportedFeatureException(String description) {
        super(description);
    }

    @Override
    public int getErrorCode() {
        return PcscErrorCodes.SCARD_E_UNSUPPORTED_FEATURE.getValue();
    }
}
