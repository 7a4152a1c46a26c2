/*
 * Opens a card connection on the named reader, registers the resulting handle in the context under
 * a fresh id, and reports that id with the active protocol. checkRequest first rejects impossible
 * share-mode and protocol combinations. doProcess undoes the registration if anything fails after
 * it.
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
import ru.ralvitor.rtcore.network.api.ScardHandle;

class ConnectMethodHandler extends PcscMethodHandler<PcscCall.ConnectCall, PcscResult.ConnectResult> {
    ConnectMethodHandler(ByteString request, Api api) throws InvalidProtocolBufferException {
        super(PcscCall.ConnectCall.parseFrom(request), api);
    }

    @Override
    public PcscResult.ConnectResult doProcess() throws PcscException {
        // Stays null until an id has been taken, so the catch knows whether a registered handle
        // needs undoing.
        Integer scardHandleId = null;
        try {
            final int mode = mRequest.getShareMode();
            final int protocol = mRequest.getPreferredProtocols();

            logv(() -> "_processConnect " + mRequest.getReaderName()
                    + String.format(", shareMode: %x, preferredProtocols: %x", mode, protocol));

            // If open throws, no id has been taken yet and the exception passes straight through.
            final Handle handle = getParameters().getAllReadersManager().open(
                    mRequest.getReaderName(),
                    Handle.ShareMode.fromValue(mode),
                    protocol
            );

            scardHandleId = ScardHandle.getNextId();
            getContext().putScardHandle(scardHandleId, handle);

            final PcscResult.ConnectResult.Builder response = PcscResult.ConnectResult.newBuilder();
            response.setActiveProtocol(handle.getProtocol());
            response.setCard(scardHandleId);

            final int finalScardHandleId = scardHandleId;
            logv(() -> "_processConnect " + mRequest.getReaderName()
                    + String.format(", handle: %x, activeProtocol: %x", finalScardHandleId, handle.getProtocol()));

            return response.build();
        } catch (Exception e) {
            if (null != scardHandleId) {
                getContext().tryCloseScardHandle(scardHandleId, Handle.Disposition.Type.LEAVE_CARD);
            }
            // The cleanup closes the handle while leaving the card in place, then rethrows so that
            // process turns the error into a failed result.
            throw e;
        }
    }

    @Override
    protected void checkRequest() throws InvalidValueException {
        final int mode = mRequest.getShareMode();
        // Share modes: 1 - exclusive, 2 - shared, 3 - direct
        if (mode != 3
                && mode != 1
                && mode != 2) {
            throw new InvalidValueException("Invalid share mode: " + mode);
        }

        final int protocol = mRequest.getPreferredProtocols();
        // Examples: mode 3 with protocols 0 passes; mode 2 with protocols 2 gives 2 & 3 = 2 and
        // passes; mode 1 with protocols 4 gives 4 & 3 = 0 and is rejected; mode 3 with protocols 1
        // is rejected by this first branch.
        if (mode == 3 && protocol != 0) {
            throw new InvalidValueException("Invalid share mode: " + mode + " and preferred protocols: " + protocol);
        } else if (mode != 3) {
            // At least one of the T=0 (1) and T=1 (2) protocols is required
            if (0 == (protocol & 3)) {
                throw new InvalidValueException("Invalid share mode: " + mode + " and preferred protocols: " + protocol);
            }
        }
    }

    @Override
    public PcscResult.ConnectResult buildFailedResult(int errorCode) {
        return PcscResult.ConnectResult.newBuilder()
                .setResult(errorCode)
                .build();
    }
}
