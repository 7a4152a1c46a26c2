/*
 * Closes the card handle named in the request with the requested disposition and drops it from the
 * context; PcscApi has already retired the card's executor before this handler runs on it.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import ru.ralvitor.proto.PcscCall;
import ru.ralvitor.proto.PcscResult;
import ru.ralvitor.rtcore.exception.pcsc.InvalidValueException;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.network.api.Api;

class DisconnectMethodHandler extends PcscMethodHandler<PcscCall.DisconnectCall, PcscResult.DisconnectResult> {
    DisconnectMethodHandler(ByteString request, Api api) throws InvalidProtocolBufferException {
        super(PcscCall.DisconnectCall.parseFrom(request), api);
    }

    @Override
    public PcscResult.DisconnectResult doProcess() throws PcscException {
        logv(() -> String.format("_processDisconnect handle: %x, disposition: %x",
                mRequest.getCard(),
                mRequest.getDisposition()));

        // The handle is removed from the context even if closing it fails, so the id cannot be
        // used again either way.
        getContext().closeScardHandle(mRequest.getCard(), Handle.Disposition.Type.fromValue(mRequest.getDisposition()));
        return PcscResult.DisconnectResult.newBuilder().build();
    }

    @Override
    protected void checkRequest() throws InvalidValueException {
        // Rejecting here means Disposition.Type.fromValue only sees 0 to 3; a disposition of 4,
        // for example, ends as an InvalidValueException failed result without touching the handle.
        final int disposition = mRequest.getDisposition();
        // Valid dispositions: leave (0), reset (1), unpower (2), eject (3)
        if (disposition != 0
                && disposition != 1
                && disposition != 2
                && disposition != 3) {
            throw new InvalidValueException("Invalid disposition: " + disposition);
        }
    }

    @Override
    public PcscResult.DisconnectResult buildFailedResult(int errorCode) {
        return PcscResult.DisconnectResult.newBuilder()
                .setResult(errorCode)
                .build();
    }
}
