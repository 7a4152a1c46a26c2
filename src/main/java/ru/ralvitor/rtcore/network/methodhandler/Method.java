/*
 * Maps each PC/SC call type carried in a protobuf call message to the handler class that processes
 * it and to the API class it belongs to. fromCallType turns a wire call type into a constant, and
 * the two getters expose the classes to whatever builds handlers. Each of the eleven constants
 * pairs one call type with its own handler class, and all of them name PcscApi as the API class.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import java.util.Objects;

import ru.ralvitor.proto.PcscCall;
import ru.ralvitor.rtcore.exception.UnsupportedMessageException;
import ru.ralvitor.rtcore.network.api.Api;
import ru.ralvitor.rtcore.network.api.PcscApi;

public enum Method {
    SCARD_CONNECT(PcscCall.Call.CallType.Connect, ConnectMethodHandler.class, PcscApi.class),
    SCARD_RECONNECT(PcscCall.Call.CallType.Reconnect, ReconnectMethodHandler.class, PcscApi.class),
    SCARD_DISCONNECT(PcscCall.Call.CallType.Disconnect, DisconnectMethodHandler.class, PcscApi.class),
    SCARD_BEGIN_TRANSACTION(PcscCall.Call.CallType.BeginTransaction, BeginTransactionMethodHandler.class, PcscApi.class),
    SCARD_END_TRANSACTION(PcscCall.Call.CallType.EndTransaction, EndTransactionMethodHandler.class, PcscApi.class),
    SCARD_STATUS(PcscCall.Call.CallType.Status, StatusMethodHandler.class, PcscApi.class),
    SCARD_GET_STATUS_CHANGE(PcscCall.Call.CallType.GetStatusChange, GetStatusChangeMethodHandler.class, PcscApi.class),
    SCARD_GET_ATTRIB(PcscCall.Call.CallType.GetAttrib, GetAttribMethodHandler.class, PcscApi.class),
    SCARD_TRANSMIT(PcscCall.Call.CallType.Transmit, TransmitMethodHandler.class, PcscApi.class),
    SCARD_LIST_READERS(PcscCall.Call.CallType.ListReaders, ListReadersMethodHandler.class, PcscApi.class),
    SCARD_CANCEL(PcscCall.Call.CallType.Cancel, CancelMethodHandler.class, PcscApi.class);

    private final PcscCall.Call.CallType mCallType;

    private final Class<? extends MethodHandler<?, ?>> mMethodHandlerClass;

    private final Class<? extends Api> mApiClass;

    Method(
            PcscCall.Call.CallType callType,
            Class<? extends MethodHandler<?, ?>> methodHandlerClass,
            Class<? extends Api> apiClass) {
        // All three values are required, so a null argument makes enum initialisation fail.
        mCallType = Objects.requireNonNull(callType);
        mMethodHandlerClass = Objects.requireNonNull(methodHandlerClass);
        mApiClass = Objects.requireNonNull(apiClass);
    }

    /**
     * Scans values() in declaration order and returns the first constant whose call type is
     * identical to the argument.
     */
    public static Method fromCallType(PcscCall.Call.CallType callType) throws UnsupportedMessageException {
        for (Method value : values()) {
            if (value.mCallType == callType) {
                return value;
            }
        }
        // A call type that no constant lists, including null, ends here with an exception rather
        // than a null return.
        throw new UnsupportedMessageException("Unsupported call type: " + callType);
    }

    public Class<? extends MethodHandler<?, ?>> getMethodHandlerClass() {
        return mMethodHandlerClass;
    }

    public Class<? extends Api> getApiClass() {
        return mApiClass;
    }
}
