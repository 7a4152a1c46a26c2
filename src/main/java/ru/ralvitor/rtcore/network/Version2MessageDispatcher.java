/*
 * Version 2 protocol: every frame is a 4-byte length followed by a Message envelope carrying an
 * id, a type and a body. A Call is started without waiting; its result is later wrapped in a
 * Result tagged with the request's id and written from the response thread, so several calls can
 * be in flight and replies may arrive out of request order. A Close message notifies listeners
 * instead, which NetworkClient uses to end the session.
 */
package ru.ralvitor.rtcore.network;

import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

import ru.ralvitor.proto.PcscCall;
import ru.ralvitor.proto.PcscMessage;
import ru.ralvitor.proto.PcscResult;
import ru.ralvitor.rtcore.exception.UnsupportedMessageException;
import ru.ralvitor.rtcore.network.api.Parameters;
import ru.ralvitor.rtcore.network.methodhandler.Method;
import ru.ralvitor.rtcore.network.methodhandler.MethodHandler;
import ru.ralvitor.shared.utility.Logger;

class Version2MessageDispatcher extends MessageDispatcher {

    /**
     * Static, so reply ids are unique across all connections in the process, starting at 0.
     */
    private static final AtomicLong gSequenceNumber = new AtomicLong();

    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    Version2MessageDispatcher(Socket socket, Parameters parameters) {
        super(socket, parameters);
    }

    void addListener(Listener listener) {
        mListeners.add(Objects.requireNonNull(listener));
    }

    @Override
    public void dispatch() throws IOException, UnsupportedMessageException {
        // Get message length
        int size = readInt();
        // Get message
        ByteBuffer request = readByteBuffer(size);

        PcscMessage.Message message = PcscMessage.Message.parseFrom(request.array());
        if (PcscMessage.Message.MessageType.Close == message.getType()) {
            scardReleaseContext();
            return;
        }

        if (PcscMessage.Message.MessageType.Call != message.getType())
            throw new UnsupportedMessageException("Unsupported message type: " + message.getType());

        PcscCall.Call call = PcscCall.Call.parseFrom(message.getBody());
        Method method = Method.fromCallType(call.getType());

        CompletableFuture<MessageLite> futureResult =
                getApiByMethod(method).processMethodCall(method, call.getBody());

        // Built now, while the request body is at hand, for the failure path of the completion
        // callback.
        MethodHandler<?, ?> handler =
                getApiByMethod(method).makeMethodHandler(method, call.getBody());

        // Runs on mResponseSender, one thread; a null result or an exception both produce a failed
        // result with the handler's default error code.
        futureResult.whenCompleteAsync((responseMsg, t) -> {
            if (responseMsg == null || t != null) {
                if (t != null) t.printStackTrace();
                sendResult(message.getId(), handler.buildFailedResult(handler.getDefaultErrorCode()));
            } else {
                sendResult(message.getId(), responseMsg);
            }
        }, mResponseSender);
    }

    private void sendResult(long callId, final MessageLite body) {
        PcscResult.Result.Builder resultBuilder = PcscResult.Result.newBuilder();
        // Echoing the request id lets the client match this reply to its call.
        resultBuilder.setCallId(callId);
        resultBuilder.setBody(body.toByteString());
        PcscResult.Result result = resultBuilder.build();

        PcscMessage.Message.Builder messageBuilder = PcscMessage.Message.newBuilder();
        messageBuilder.setId(gSequenceNumber.getAndIncrement());
        messageBuilder.setType(PcscMessage.Message.MessageType.Result);
        messageBuilder.setBody(result.toByteString());
        PcscMessage.Message message = messageBuilder.build();

        ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
        sizeBuffer.putInt(0, message.getSerializedSize());
        try {
            // Locking the stream keeps the length prefix and its message together against any
            // other writer that locks it.
            synchronized (mSocket.output) {
                mSocket.output.write(sizeBuffer.array());
                message.writeTo(mSocket.output);
            }
        } catch (IOException e) {
            Logger.e(getClass().getName(), e::getMessage);
        }
    }

    /**
     * Called on the thread running dispatch; nothing is sent back for Close.
     */
    private void scardReleaseContext() {
        for (Listener listener : mListeners)
            listener.onScardReleaseContext();
    }

    interface Listener {
        void onScardReleaseContext();
    }
}
