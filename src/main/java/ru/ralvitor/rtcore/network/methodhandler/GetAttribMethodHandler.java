/*
 * Answers an attribute query for a connected card with the raw ATR bytes of its handle; any other
 * attribute id is rejected in checkRequest before the handle is looked up.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import ru.ralvitor.proto.PcscCall;
import ru.ralvitor.proto.PcscResult;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.UnsupportedFeatureException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.network.api.Api;
import ru.ralvitor.rtcore.reader.atr.Atr;

class GetAttribMethodHandler extends PcscMethodHandler<PcscCall.GetAttribCall, PcscResult.GetAttribResult> {
    GetAttribMethodHandler(ByteString request, Api api) throws InvalidProtocolBufferException {
        super(PcscCall.GetAttribCall.parseFrom(request), api);
    }

    @Override
    public PcscResult.GetAttribResult doProcess() throws PcscException {
        logv(() -> String.format("_processGetAttrib handle: %x", mRequest.getCard()));

        final Handle handle = getScardHandle(mRequest.getCard());

        final PcscResult.GetAttribResult.Builder response = PcscResult.GetAttribResult.newBuilder();
        // The raw ATR is copied into an immutable ByteString; the result field is left unset,
        // which reads as 0 for success.
        response.setAttribute(ByteString.copyFrom(handle.getAtr().getRawAtr()));

        // Fetched again only for logging, after the response has already been filled.
        final Atr atr = handle.getAtr();
        logv(() -> "_processGetAttrib " + atr);

        return response.build();
    }

    @Override
    protected void checkRequest() throws UnsupportedFeatureException {
        // Only the ATR string attribute (0x90303) is supported
        if (mRequest.getAttributeId() != 590595) {
            // The exception's error code becomes the result of the failed message built by
            // process, so the client learns that the attribute is unsupported instead of getting
            // an empty attribute.
            throw new UnsupportedFeatureException("Unsupported request attribute, "
                    + "ID: " + mRequest.getAttributeId());
        }
    }

    @Override
    public PcscResult.GetAttribResult buildFailedResult(int errorCode) {
        return PcscResult.GetAttribResult.newBuilder()
                .setResult(errorCode)
                .build();
    }
}
