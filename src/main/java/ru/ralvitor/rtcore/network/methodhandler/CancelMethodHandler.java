/*
 * Asks the reader manager to cancel, passing the id of the Api's context, then returns an empty
 * success result.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import ru.ralvitor.proto.PcscCall;
import ru.ralvitor.proto.PcscResult;
import ru.ralvitor.rtcore.network.api.Api;

class CancelMethodHandler extends PcscMethodHandler<PcscCall.CancelCall, PcscResult.CancelResult> {
    CancelMethodHandler(ByteString request, Api api) throws InvalidProtocolBufferException {
        super(PcscCall.CancelCall.parseFrom(request), api);
    }

    @Override
    public PcscResult.CancelResult doProcess() {
        // Runs on the shared async pool rather than on a card executor, so it is not queued behind
        // card calls still in progress.
        getParameters().getAllReadersManager().cancel(mApi.getContext().getId());
        return PcscResult.CancelResult.newBuilder().build();
    }

    @Override
    public PcscResult.CancelResult buildFailedResult(int errorCode) {
        return PcscResult.CancelResult.newBuilder()
                .setResult(errorCode)
                .build();
    }
}
