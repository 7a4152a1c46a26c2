/*
 * Version 1 protocol: each request is a 4-byte call type, a 4-byte length and the call body, and
 * each reply is a 4-byte length followed by the result message. dispatch waits for the call's
 * result before returning, so requests on one connection are handled strictly one after another.
 */
package ru.ralvitor.rtcore.network;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import ru.ralvitor.proto.PcscCall;
import ru.ralvitor.rtcore.exception.UnsupportedMessageException;
import ru.ralvitor.rtcore.network.api.Api;
import ru.ralvitor.rtcore.network.api.Parameters;
import ru.ralvitor.rtcore.network.methodhandler.Method;
import ru.ralvitor.rtcore.network.methodhandler.MethodHandler;
import ru.ralvitor.shared.utility.Logger;

class Version1MessageDispatcher extends MessageDispatcher {

    Version1MessageDispatcher(Socket socket, Parameters parameters) {
        super(socket, parameters);
    }

    @Override
    public void dispatch() throws IOException, UnsupportedMessageException {
        // Get message type
        int type = readInt();
        // Get message length
        int size = readInt();
        // Get message
        ByteBuffer request = readByteBuffer(size);

        // forNumber gives null for a number the enum does not define.
        PcscCall.Call.CallType callType = PcscCall.Call.CallType.forNumber(type);
        if (null == callType)
            throw new UnsupportedMessageException("Call type is null");

        Method method = Method.fromCallType(callType);
        Api api = getApiByMethod(method);

        Future<MessageLite> futureResult =
                api.processMethodCall(method, ByteString.copyFrom(request));

        // If the call fails or the wait is interrupted, a fresh handler for the same request
        // builds a failed result with its default error code, so the client still gets one reply
        // per request.
        try {
            sendResult(futureResult.get());
        } catch (ExecutionException | InterruptedException e) {
            if (e instanceof InterruptedException) {
                // Re-sets the flag so NetworkClient's loop stops after this reply.
                Thread.currentThread().interrupt();
                Logger.d(getClass().getName(), () -> "InterruptedException");
            }

            MethodHandler<?, ?> handler =
                    api.makeMethodHandler(method, ByteString.copyFrom(request));

            sendResult(handler.buildFailedResult(handler.getDefaultErrorCode()));
        }
    }

    /**
     * Write errors are only logged, so dispatch itself does not fail here.
     */
    private void sendResult(final MessageLite msg) {
        ByteBuffer intBuffer = ByteBuffer.allocate(4);
        intBuffer.putInt(0, msg.getSerializedSize());
        try {
            mSocket.output.write(intBuffer.array());
            msg.writeTo(mSocket.output);
        } catch (IOException e) {
            Logger.e(getClass().getName(), e::getMessage);
        }
    }
}
