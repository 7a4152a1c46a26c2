/*
 * Drives a smart card through a USB CCID reader. The constructor takes the USB connection, parses
 * the CCID class descriptor, powers the card on to get the cold ATR and negotiates protocol
 * parameters. transmit then sends each APDU either as a chain of T=1 I-blocks or as one XfrBlock
 * payload, and close powers the card off and releases the connection. Every CCID command goes
 * through sendReceive, which writes one bulk-out message and reads bulk-in until a complete
 * response arrives. Two counters persist across calls: the CCID sequence byte, bumped per command,
 * and the T=1 send sequence bit, toggled per I-block.
 */
package ru.ralvitor.rtcore.usb.ccid;

import android.hardware.usb.UsbDeviceConnection;

import androidx.annotation.CheckResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

import ru.ralvitor.rtcore.exception.CcidException;
import ru.ralvitor.rtcore.exception.pcsc.InternalErrorException;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.reader.PhysicalReader;
import ru.ralvitor.rtcore.reader.atr.Atr;
import ru.ralvitor.rtcore.reader.card.Apdu;
import ru.ralvitor.rtcore.reader.card.PpsBuilder;
import ru.ralvitor.rtcore.reader.card.PpsParameters;
import ru.ralvitor.rtcore.usb.ccid.message.CcidError;
import ru.ralvitor.rtcore.usb.ccid.message.CcidResponse;
import ru.ralvitor.rtcore.usb.ccid.message.Command;
import ru.ralvitor.rtcore.usb.ccid.message.Message;
import ru.ralvitor.rtcore.usb.ccid.message.Response;
import ru.ralvitor.rtcore.usb.ccid.tpdut1.ITpduT1;
import ru.ralvitor.rtcore.usb.ccid.tpdut1.ParametersT1;
import ru.ralvitor.rtcore.usb.ccid.tpdut1.TpduT1;
import ru.ralvitor.shared.utility.Logger;
import ru.ralvitor.shared.utility.Utils;

class CcidTransmitter implements PhysicalReader.Transmitter {
    /**
     * bulkTransfer takes milliseconds, so each USB transfer may block for up to 600 seconds.
     */
    private static final int TIMEOUT = 600 * 1000;
    /**
     * Size of a single bulk-in read; longer responses are assembled from several reads in receive.
     */
    private static final int RECEIVE_BUFFER_SIZE = 512;

    private final AbstractCcidPcscReader.CcidPhysicalReader mPhysicalReader;
    private final Atr mColdAtr;
    private final CcidDescriptorInfo mCcidDescriptorInfo;
    /**
     * Post-incremented for every command and echoed by the reader; being a byte, it wraps from 127
     * to -128.
     */
    private byte mCcidSequenceNumber = 0;
    /**
     * T=1 N(S) bit of the next I-block; it starts false, so the first block sent carries N(S)=0,
     * and it carries over between transmit calls.
     */
    private boolean mTpduT1SendSequenceNumber = false;

    /**
     * Any failure, including the IllegalStateException that negotiateParameters throws, releases
     * the connection and is rethrown as InternalErrorException.
     */
    CcidTransmitter(AbstractCcidPcscReader.CcidPhysicalReader physicalReader) throws PcscException {
        mPhysicalReader = Objects.requireNonNull(physicalReader);
        final UsbDeviceConnection connection = mPhysicalReader.acquireUsbConnection();
        try {
            mCcidDescriptorInfo = CcidDescriptorInfo.parse(connection.getRawDescriptors());
            Logger.v(getClass().getName(), () -> "CCID descriptor: " + mCcidDescriptorInfo);

            final byte voltage = mCcidDescriptorInfo.hasFeature(
                    CcidDescriptorInfo.Feature.AUTOMATIC_ICC_VOLTAGE_SELECTION) ? Message.POWER_AUTOMATIC : Message.POWER_5V;
            // Power-on must come before negotiation, because negotiateParameters reads TA1, TA2,
            // TC1, IFSC and the protocol from this ATR.
            mColdAtr = Atr.parse(powerOn(voltage));
            negotiateParameters();
        } catch (Exception e) {
            mPhysicalReader.releaseUsbConnection();
            throw new InternalErrorException(e);
        }
    }

    @Override
    public ByteBuffer transmit(Apdu apdu) throws PcscException {
        // T=1 block framing is done here only when the ATR first offers T=1, the reader supports
        // T=1 and it works at TPDU level; otherwise the APDU bytes go unchanged in one XfrBlock.
        if (mColdAtr.getFirstOfferedProtocol() == Message.PROTOCOL_NUM_T1 &&
                mCcidDescriptorInfo.isSupportedT1() &&
                mCcidDescriptorInfo.getExchangeLevel() == CcidDescriptorInfo.ExchangeLevel.TPDU) {
            return transmitT1IBlockChain(apdu);
        } else {
            return rawTransmit(apdu.asByteBuffer());
        }
    }

    @Override
    public void close() throws PcscException {
        // The finally block releases the USB connection even when power-off fails.
        try {
            powerOff();
        } catch (CcidException e) {
            throw new InternalErrorException("Can't do power off", e);
        } finally {
            mPhysicalReader.releaseUsbConnection();
        }
    }

    /**
     * Accepts either an exact echo of the request or a reply that starts with PPSS, has an LRC of
     * 0 and has the same protocol nibble in PPS0. In the reply, a bit for PPS1 to PPS3 (0x10,
     * 0x20, 0x40) may be cleared but not newly set. For example, request PPS0 0x11 with reply PPS0
     * 0x01 passes, while reply 0x21 fails.
     */
    private static boolean checkPpsSuccess(ByteBuffer request, ByteBuffer response) {
        if (request.equals(response)) return true;

        if (response.get(0) != PpsBuilder.PPSS) return false;
        if (Utils.calcLrc(response) != 0) return false;
        int requestPps0 = request.get(1);
        int responsePps0 = response.get(1);

        if ((requestPps0 & 0xf) != (responsePps0 & 0xf))
            return false;

        // Optional PPS1..PPS3 bytes: the card may omit a requested one, but a present one must match
        int pos = 2;
        int mask = 0x10;
        for (int i = 0; i < 3; ++i) {
            if ((responsePps0 & mask) != (requestPps0 & mask) && (responsePps0 & mask) != 0)
                return false;
            // A present optional byte is compared at index 2, 3 or 4 of both buffers, one index
            // per mask bit.
            if ((responsePps0 & mask) == mask && response.get(pos) != request.get(pos))
                return false;
            mask <<= 1;
            ++pos;
        }

        return true;
    }

    private void negotiateParameters() {
        // Unless the reader negotiates parameters itself:
        // 1. Do PPS exchange if the reader does not support automatic PPS
        // 2. Do Set parameters command
        // 3. For T=1 send IFSD S-block to the card if the reader does not exchange IFSD automatically

        // Parameters are not negotiated if TA2 is present in ATR
        if (mColdAtr.getTA(2).isPresent()) return;

        // If reader is doing parameters negotiation itself
        if (mCcidDescriptorInfo.hasFeature(CcidDescriptorInfo.Feature.AUTOMATIC_PARAMETERS_NEGOTIATION)) return;

        // PcscException is turned into IllegalStateException, which the constructor catches and
        // wraps again.
        try {
            final byte protocolNum = mColdAtr.getFirstOfferedProtocol();
            // When the ATR has no TA1, the default Fi/Di byte is used.
            final byte TA1 = mColdAtr.getTA(1).isPresent() ? mColdAtr.getTA(1).get() : PpsParameters.DEFAULT_TA_1;
            final PpsParameters ppsParams = new PpsParameters(TA1, mCcidDescriptorInfo.getMaxDataRate(),
                    mCcidDescriptorInfo.getDefaultClock());

            if (!mCcidDescriptorInfo.hasFeature(CcidDescriptorInfo.Feature.AUTOMATIC_PPS)) {
                doPpsExchange(protocolNum, ppsParams);
            }

            if (protocolNum == Message.PROTOCOL_NUM_T1) {
                byte TC1 = mColdAtr.getTC(1).isPresent() ? mColdAtr.getTC(1).get() : 0;
                // Fields in order: bmFindexDindex, bmTCCKST1 0x10 (LRC checksum, direct
                // convention), guard time from TC1, 0x4d (BWI 4, CWI 13), clock stop 0, IFSC from
                // the ATR, NAD 0.
                setParameters(protocolNum, ByteBuffer.wrap(new byte[]{ppsParams.getFD(), 0x10,
                        TC1, 0x4d, 0,
                        mColdAtr.getIfsc(), 0}));

                // Announces the reader's maximum IFSD to the card; the cast keeps the bit pattern,
                // so 254 is sent as 0xFE.
                if (!mCcidDescriptorInfo.hasFeature(CcidDescriptorInfo.Feature.AUTOMATIC_IFSD_EXCHANGE)) {
                    final TpduT1 req = TpduT1.buildSBlock((byte) mCcidDescriptorInfo.getMaxIfsd(), false,
                            ITpduT1.SBlockType.IFS);
                    transmitT1SBlockRequest(req);
                }
            } else {
                setParameters(protocolNum, ByteBuffer.wrap(new byte[]{ppsParams.getFD(), 0x00,
                        0x00 /*Guard Time*/, 0x0A /*WI*/, 0x00 /*Use_ICC_Clock_Stop*/}));
            }
        } catch (PcscException e) {
            throw new IllegalStateException("Something went wrong during reader and card negotiation", e);
        }
    }

    private TpduT1 transmitT1SBlockRequest(final TpduT1 request) throws PcscException {
        if (ITpduT1.Type.S_BLOCK != request.getType()) {
            throw new IllegalArgumentException("Wrong block type: " + request);
        }
        // The request is sent as a raw XfrBlock, and the card's reply must be an S-block response
        // of the same type.
        final TpduT1 response = TpduT1.parse(rawTransmit(request.getRawTpdu()));

        // The response shall be an S-block of the same type
        if (response.getSBlockType() != request.getSBlockType()) {
            throw new IllegalStateException("Received unexpected S-block response: " + response.getSBlockType()
                    + " expected: " + request.getSBlockType());
        }
        // The response shall have the response bit set
        if (!response.hasResponseBit()) {
            throw new IllegalStateException("Received S-block does not contain response bit");
        }

        return response;
    }

    private ByteBuffer transmitT1IBlockChain(final Apdu command) throws PcscException {
        ByteBuffer response = null;

        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // ParametersT1 gets IFSC masked with 0xFF so that a byte such as 0xFE counts as 254,
            // not -2. The supplier toggles N(S) once for each block it is asked for.
            for (TpduT1 currentIBlock : TpduT1.buildIBlocks(command, new ParametersT1(this::getTpduT1SendSequenceNumber, mColdAtr.getIfsc() & 0xFF))) {
                processT1Block(output, currentIBlock, currentIBlock);
            }
            // The result is the concatenated INF of every I-block the card returned.
            response = ByteBuffer.wrap(output.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException("Cannot write info to stream", e);
        }
        return response;
    }

    /**
     * Recursive: currentIBlock is the I-block whose answer is awaited, currentTransmitBlock is
     * what to send now (that I-block, an R-block or an S-response). Each nested call handles the
     * card's reply to the block it sends.
     */
    private void processT1Block(final ByteArrayOutputStream output,
                                final TpduT1 currentIBlock,
                                final TpduT1 currentTransmitBlock) throws PcscException, IOException {
        // Write data to output stream
        TpduT1 response;
        try {
            response = TpduT1.parse(rawTransmit(currentTransmitBlock.getRawTpdu()));
        } catch (RuntimeException e) {
            // An unparsable reply makes the call send an R-block with OTHER_ERROR in place of the
            // current block, asking the card to answer again.
            Logger.i(getClass().getName(), e, () -> "Error in TPDU blocks");
            processT1Block(output, currentIBlock, TpduT1.buildRBlock(false, ITpduT1.RBlockType.OTHER_ERROR));
            return;
        }

        switch (response.getType()) {
            case S_BLOCK: {
                if (response.hasResponseBit()) {
                    throw new IllegalStateException("Received unexpected S-block with response bit set");
                }
                switch (response.getSBlockType()) {
                    case IFS:
                    case WTX: {
                        // For IFS or WTX the single INF byte is echoed back in an S-response, and
                        // the reply to that is handled in turn as the answer to the same I-block.
                        final byte info = response.getInfo()[0];
                        Logger.v(getClass().getName(), () -> "Card requests " + response.getSBlockType() + " with value: " + info);
                        processT1Block(output, currentIBlock, TpduT1.buildSBlock(info, true, response.getSBlockType()));
                        return;
                    }
                    case ABORT: {
                        // The abort is acknowledged first, and the exchange then fails whatever
                        // the card answers.
                        processT1Block(output, currentIBlock, TpduT1.buildSBlock(true, response.getSBlockType()));
                        throw new IllegalStateException("Received abort request");
                    }
                    default: {
                        throw new IllegalStateException("Received unexpected S-block type: " + response.getSBlockType());
                    }
                }
            }
            case I_BLOCK: {
                output.write(response.getInfo());
                // With the more-data bit set, an acknowledging R-block asks for the next chained
                // block: received N(S)=0 gives R(1), and N(S)=1 gives R(0).
                if (response.hasMoreDataBit()) {
                    processT1Block(output, currentIBlock, TpduT1.buildRBlock(!response.getSequenceNumberBit(),
                            ITpduT1.RBlockType.ACKNOWLEDGEMENT));
                }
                break;
            }
            case R_BLOCK: {
                if (ITpduT1.RBlockType.ACKNOWLEDGEMENT != response.getRBlockType()) {
                    throw new IllegalStateException("Received R-block with error: " + response.getRBlockType());
                }
                // An acknowledgement while chaining must carry the other N(R) than the sent N(S);
                // an equal bit is treated as an error here.
                if (currentIBlock.getSequenceNumberBit() == response.getSequenceNumberBit()) {
                    throw new IllegalStateException("Received R-block with wrong sequence number bit");
                }
                break;
            }

            default: {
                throw new IllegalStateException("Unexpected block type: " + response.getType());
            }
        }
    }

    private void doPpsExchange(byte protocolNum, final PpsParameters ppsParams)
            throws PcscException {
        final ByteBuffer pps = new PpsBuilder(protocolNum).setFD(ppsParams.getFD()).build();
        final ByteBuffer ppsResponse = rawTransmit(pps);

        // Fails unless checkPpsSuccess accepts the card's reply.
        if (!checkPpsSuccess(pps, ppsResponse)) {
            throw new IllegalStateException("PPS exchange failed");
        }
    }

    // Returns the current send sequence number and toggles it for the next block
    private boolean getTpduT1SendSequenceNumber() {
        return !(mTpduT1SendSequenceNumber = !mTpduT1SendSequenceNumber);
    }

    @CheckResult
    private ByteBuffer rawTransmit(ByteBuffer request) throws PcscException {
        try {
            // The reader's reply data to the XfrBlock is returned as the card's response.
            final Command xfrCommand = Command.xfrBlockCommand(mCcidSequenceNumber++, request);
            final Response response = sendReceive(xfrCommand);
            return response.getData();
        } catch (CcidException e) {
            throw new InternalErrorException(e);
        }
    }

    private ByteBuffer powerOn(byte voltage) throws CcidException {
        final Command powerOnCommand = Command.powerOnCommand(mCcidSequenceNumber++, voltage);
        final Response response = sendReceive(powerOnCommand);
        return response.getData();
    }

    private ByteBuffer powerOff() throws CcidException {
        final Command powerOffCommand = Command.powerOffCommand(mCcidSequenceNumber++);
        final Response response = sendReceive(powerOffCommand);
        return response.getData();
    }

    private ByteBuffer setParameters(byte protocolNum, final ByteBuffer params) throws PcscException {
        try {
            final Command setParamsCommand = Command.setParametersCommand(mCcidSequenceNumber++, protocolNum, params);
            final Response response = sendReceive(setParamsCommand);
            return response.getData();
        } catch (CcidException e) {
            throw new InternalErrorException(e);
        }
    }

    private Response sendReceive(Command command) throws CcidException {
        send(command);
        final Response response = receive();
        // Check if ccidResponse has expected type
        final CcidResponse expectedCcidResponse = command.getCcidCommand().getCcidResponse();
        if (expectedCcidResponse != response.getCcidResponse(expectedCcidResponse)
                || command.getSlot() != response.getSlot()
                || command.getSequence() != response.getSequence()) {
            throw new CcidException("Unexpected response " + response);
        }
        return response;
    }

    private void send(Command command) throws CcidException {
        final ByteBuffer output = command.getBuffer();
        final int transferredBytes = mPhysicalReader.getUsbConnection().bulkTransfer(mPhysicalReader.getOutputEndpoint(),
                output.array(), output.limit(), TIMEOUT);
        // A negative result is a USB failure; a short positive count means part of the message was
        // not sent.
        if (transferredBytes < 0 || transferredBytes != output.limit()) {
            throw new CcidException("Send error " + transferredBytes);
        }
    }

    private Response receive() throws CcidException {
        // Holds the bytes that addData left unread in the last read (from its position to the
        // limit); they seed the next Response after a time-extension message.
        ByteBuffer buffer = ByteBuffer.allocate(0);
        final ByteBuffer receiveBuffer = ByteBuffer.allocate(RECEIVE_BUFFER_SIZE);

        Response response;
        do {
            response = new Response();
            response.addData(buffer);

            // Reads until the header is parsed and the length it declares has arrived.
            while (!response.isHeaderRead() || response.bytesLeft() > 0) {
                final int bytesRead = mPhysicalReader.getUsbConnection().bulkTransfer(mPhysicalReader.getInputEndpoint(),
                        receiveBuffer.array(), receiveBuffer.limit(), TIMEOUT);
                if (bytesRead < 0) {
                    throw new CcidException("BulkTransfer error " + bytesRead);
                } else if (bytesRead > receiveBuffer.limit()) {
                    throw new CcidException("Buffer size error " + bytesRead);
                }

                // receiveBuffer's position stays 0, so the slice starts at the first byte read and
                // is limited to just the bytes of this transfer.
                final ByteBuffer slice = receiveBuffer.slice();
                slice.limit(bytesRead);
                response.addData(slice);

                buffer = slice.slice();
            }
            // Command failed status
            if (Utils.hasFlag(response.getStatus(), Message.STATUS_FAILED)) {
                throw new CcidException("Receive error: " + CcidError.fromValue(response.getError()));
            }
            // Time extension requested: read the next response
        } while (Utils.hasFlag(response.getStatus(), Message.STATUS_EXTENSION));
        return response;
    }
}
