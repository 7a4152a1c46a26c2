/*
 * Reports the status of one connected card handle by copying its reader name, state, active
 * protocol and raw ATR bytes into the result. Only the card handle value is read from the request.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import ru.ralvitor.proto.PcscCall;
import ru.ralvitor.proto.PcscResult;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.network.api.Api;
import ru.ralvitor.rtcore.reader.atr.Atr;

class StatusMethodHandler extends PcscMethodHandler<PcscCall.StatusCall, PcscResult.StatusResult> {
    StatusMethodHandler(ByteString request, Api api) throws InvalidProtocolBufferException {
        super(PcscCall.StatusCall.parseFrom(request), api);
    }

    @Override
    public PcscResult.StatusResult doProcess() throws PcscException {
        logv(() -> String.format("_processStatus handle: %x", mRequest.getCard()));

        // If the handle cannot be resolved, this throws before any result field is set.
        Handle handle = getScardHandle(mRequest.getCard());
        PcscResult.StatusResult.Builder result = PcscResult.StatusResult.newBuilder();
        // The reader name goes into a repeated field, so a successful result holds exactly one
        // name.
        result.addReaderName(handle.getName());
        result.setState(handle.getStatus());
        result.setProtocol(handle.getProtocol());
        // copyFrom copies the raw ATR bytes into an immutable ByteString for the result.
        result.setAtr(ByteString.copyFrom(handle.getAtr().getRawAtr()));
        String handleName = handle.getName();
        // Name and ATR are captured in locals for the log lambda, while state and protocol are
        // read again from the handle when the message is built.
        Atr atr = handle.getAtr();
        logv(() -> "_processStatus name: " + handleName + String.format(", state: %x, activeProtocol: %x, ",
                handle.getStatus(), handle.getProtocol()) + atr);
        return result.build();
    }

    @Override
    public PcscResult.StatusResult buildFailedResult(int errorCode) {
        return PcscResult.StatusResult.newBuilder().setResult(errorCode).build();
    }
}
