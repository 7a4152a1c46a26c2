/*
 * Reconnects an existing card handle with the share mode, preferred protocols and disposition
 * given in the request, then returns the protocol the handle reports afterwards. checkRequest
 * limits each of the three integers to the accepted values and combinations. doProcess converts
 * share mode and disposition into the handle's own enum types before calling reconnect.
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

class ReconnectMethodHandler extends PcscMethodHandler<PcscCall.ReconnectCall, PcscResult.ReconnectResult> {
    ReconnectMethodHandler(ByteString request, Api api) throws InvalidProtocolBufferException {
        super(PcscCall.ReconnectCall.parseFrom(request), api);
    }

    @Override
    public PcscResult.ReconnectResult doProcess() throws PcscException {
        int shareMode = mRequest.getShareMode();
        int preferredProtocols = mRequest.getPreferredProtocols();
        // The request field is named initialization but is used as the disposition applied on
        // reconnect.
        int disposition = mRequest.getInitialization();
        logv(() -> String.format("_processReconnect handle: %x, shareMode: %x, preferredProtocols: %x, disposition: %x",
                mRequest.getCard(), shareMode, preferredProtocols, disposition));

        // The handle is resolved after the request is logged, so the request appears in the log
        // even when resolution throws.
        Handle handle = getScardHandle(mRequest.getCard());

        handle.reconnect(
                Handle.Disposition.Type.fromValue(disposition),
                Handle.ShareMode.fromValue(shareMode),
                preferredProtocols);

        PcscResult.ReconnectResult.Builder result = PcscResult.ReconnectResult.newBuilder();
        // The protocol is read from the handle after reconnect returns, so it reflects the
        // handle's state at that point rather than the requested mask.
        result.setActiveProtocol(handle.getProtocol());
        logv(() -> String.format("_processReconnect activeProtocol: %x", handle.getProtocol()));

        return result.build();
    }

    @Override
    protected void checkRequest() throws InvalidValueException {
        int shareMode = mRequest.getShareMode();
        // share modes: 1 - exclusive, 2 - shared, 3 - direct
        if (shareMode != 3 && shareMode != 1 && shareMode != 2) {
            throw new InvalidValueException("Invalid share mode: " + shareMode);
        }
        int preferredProtocols = mRequest.getPreferredProtocols();
        // Direct mode accepts no protocol mask; for example, shareMode 3 with preferredProtocols 1
        // is rejected here.
        if (shareMode == 3 && preferredProtocols != 0) {
            throw new InvalidValueException("Invalid share mode: " + shareMode + " and preferred protocols: " + preferredProtocols);
        }
        // non-direct modes need T=0 or T=1
        if (shareMode != 3 && 0 == (preferredProtocols & 3)) {
            throw new InvalidValueException("Invalid share mode: " + shareMode + " and preferred protocols: " + preferredProtocols);
        }
        int disposition = mRequest.getInitialization();
        // dispositions: 0 - leave, 1 - reset, 2 - unpower, 3 - eject
        if (disposition != 0 && disposition != 1 && disposition != 2 && disposition != 3) {
            throw new InvalidValueException("Invalid disposition: " + disposition);
        }
    }

    @Override
    public PcscResult.ReconnectResult buildFailedResult(int errorCode) {
        return PcscResult.ReconnectResult.newBuilder().setResult(errorCode).build();
    }
}
