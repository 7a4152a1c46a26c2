/*
 * Starts a transaction on the card handle named in the request and returns an empty result whose
 * result field stays 0 on success.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import ru.ralvitor.proto.PcscCall;
import ru.ralvitor.proto.PcscResult;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.network.api.Api;

class BeginTransactionMethodHandler extends PcscMethodHandler<PcscCall.BeginTransactionCall, PcscResult.BeginTransactionResult> {
    BeginTransactionMethodHandler(ByteString request, Api api) throws InvalidProtocolBufferException {
        super(PcscCall.BeginTransactionCall.parseFrom(request), api);
    }

    @Override
    public PcscResult.BeginTransactionResult doProcess() throws PcscException {
        logv(() -> String.format("_processBeginTransaction handle: %x", mRequest.getCard()));

        // Runs on the card's own executor picked by PcscApi, so the begin is ordered with the
        // card's other queued calls; ids without an executor never reach this point.
        getScardHandle(mRequest.getCard()).beginTransaction();
        return PcscResult.BeginTransactionResult.newBuilder().build();
    }

    @Override
    public PcscResult.BeginTransactionResult buildFailedResult(int errorCode) {
        return PcscResult.BeginTransactionResult.newBuilder()
                .setResult(errorCode)
                .build();
    }
}
