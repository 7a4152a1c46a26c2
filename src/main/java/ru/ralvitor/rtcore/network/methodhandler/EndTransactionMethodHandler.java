/*
 * Ends the transaction on the request's card handle, applies the requested disposition, and
 * returns an empty result whose result field stays 0 on success.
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

class EndTransactionMethodHandler extends PcscMethodHandler<PcscCall.EndTransactionCall, PcscResult.EndTransactionResult> {
    EndTransactionMethodHandler(ByteString request, Api api) throws InvalidProtocolBufferException {
        super(PcscCall.EndTransactionCall.parseFrom(request), api);
    }

    @Override
    public PcscResult.EndTransactionResult doProcess() throws PcscException {
        logv(() -> String.format("_processEndTransaction handle: %x", mRequest.getCard()));

        // Runs on the card's own executor picked by PcscApi, so it follows any begin or transmit
        // queued earlier for the same card.
        getScardHandle(mRequest.getCard()).endTransaction(Handle.Disposition.Type.fromValue(mRequest.getDisposition()));
        return PcscResult.EndTransactionResult.newBuilder().build();
    }

    @Override
    protected void checkRequest() throws InvalidValueException {
        // Checked before doProcess so that fromValue only sees 0 to 3; a disposition of 5, say,
        // yields a failed result carrying the InvalidValueException code, and endTransaction is
        // never called.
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
    public PcscResult.EndTransactionResult buildFailedResult(int errorCode) {
        return PcscResult.EndTransactionResult.newBuilder()
                .setResult(errorCode)
                .build();
    }
}
