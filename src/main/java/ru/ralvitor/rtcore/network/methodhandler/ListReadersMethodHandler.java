/*
 * Answers a reader-list request with the names the all-readers manager currently reports, added to
 * the result in the order the manager returns them. No request field is read.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import ru.ralvitor.proto.PcscCall;
import ru.ralvitor.proto.PcscResult;
import ru.ralvitor.rtcore.network.api.Api;

class ListReadersMethodHandler extends PcscMethodHandler<PcscCall.ListReadersCall, PcscResult.ListReadersResult> {
    ListReadersMethodHandler(ByteString request, Api api) throws InvalidProtocolBufferException {
        super(PcscCall.ListReadersCall.parseFrom(request), api);
    }

    @Override
    public PcscResult.ListReadersResult doProcess() {
        PcscResult.ListReadersResult.Builder result = PcscResult.ListReadersResult.newBuilder();
        // The same list object is both added to the result and captured by the log lambda, so the
        // logged names match the ones sent.
        List<String> readers = getParameters().getAllReadersManager().getReadersNames();
        result.addAllReadersNames(readers);
        logv(() -> "_processListReaders readers: " + readers.toString());
        return result.build();
    }

    @Override
    public PcscResult.ListReadersResult buildFailedResult(int errorCode) {
        // A failed result carries only the error code, with no reader names.
        return PcscResult.ListReadersResult.newBuilder().setResult(errorCode).build();
    }
}
