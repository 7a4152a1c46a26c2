/*
 * Sends one APDU to the card behind a handle and returns the card's response together with the
 * protocol control information the handle reports back. The request's send PCI (protocol and data)
 * becomes a ScardIoRequest, and the send buffer is wrapped as an Apdu. The handle's TransmitResult
 * is then copied field by field into the protobuf result.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import ru.ralvitor.proto.PcscCall;
import ru.ralvitor.proto.PcscPci;
import ru.ralvitor.proto.PcscResult;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.network.api.Api;
import ru.ralvitor.rtcore.reader.card.Apdu;
import ru.ralvitor.shared.utility.BytesToHexKt;

class TransmitMethodHandler extends PcscMethodHandler<PcscCall.TransmitCall, PcscResult.TransmitResult> {
    TransmitMethodHandler(ByteString request, Api api) throws InvalidProtocolBufferException {
        super(PcscCall.TransmitCall.parseFrom(request), api);
    }

    @Override
    public PcscResult.TransmitResult doProcess() throws PcscException {
        // The PCI data is passed on as a read-only ByteBuffer view of the request's ByteString, so
        // it cannot be written through.
        Handle.ScardIoRequest sendPci = new Handle.ScardIoRequest(
                mRequest.getRequest().getProtocol(),
                mRequest.getRequest().getData().asReadOnlyByteBuffer());

        logv(() -> String.format("_processTransmit handle: %x, protocol: %x, sendPciData: ",
                mRequest.getCard(), sendPci.protocol) + BytesToHexKt.asHex(sendPci.pciData) +
                ", sendBuffer: " + BytesToHexKt.asHex(mRequest.getSendBuffer().asReadOnlyByteBuffer()));

        // Handle resolution and transmission are chained. A failure in either throws
        // PcscException, and then no result message is built here.
        Handle.TransmitResult result = getScardHandle(mRequest.getCard())
                .transmit(Apdu.wrap(mRequest.getSendBuffer().asReadOnlyByteBuffer()), sendPci);

        PcscResult.TransmitResult.Builder resultMessage = PcscResult.TransmitResult.newBuilder();

        // copyFrom places the handle's response bytes into an immutable ByteString, and the
        // received PCI data is copied the same way below.
        resultMessage.setRecvBuffer(ByteString.copyFrom(result.buffer));

        PcscPci.PciRequest.Builder receivedPciRequest = PcscPci.PciRequest.newBuilder();
        receivedPciRequest.setProtocol(result.receivedPci.protocol);
        receivedPciRequest.setData(ByteString.copyFrom(result.receivedPci.pciData));

        // The nested PCI builder is passed straight to setRequest, which builds it as the result's
        // request field.
        resultMessage.setRequest(receivedPciRequest);

        logv(() -> String.format("_processTransmit protocol: %x, requestData: ", result.receivedPci.protocol) +
                BytesToHexKt.asHex(result.receivedPci.pciData) + ", recvBuffer: " + BytesToHexKt.asHex(result.buffer));
        return resultMessage.build();
    }

    @Override
    public PcscResult.TransmitResult buildFailedResult(int errorCode) {
        return PcscResult.TransmitResult.newBuilder().setResult(errorCode).build();
    }
}
