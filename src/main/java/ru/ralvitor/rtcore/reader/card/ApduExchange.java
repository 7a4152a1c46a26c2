/*
 * Sends particular command APDUs through a PhysicalReader.Transmitter and follows the two-byte
 * status replies that ask for a retry. A 6C xx reply resends the command with Le set to xx, and a
 * 61 xx reply fetches the waiting data with GET RESPONSE. reset and receiveAtr then require a
 * final status of 90 00 and throw InternalErrorException otherwise.
 */
package ru.ralvitor.rtcore.reader.card;

import java.nio.ByteBuffer;

import ru.ralvitor.rtcore.exception.pcsc.InternalErrorException;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.reader.PhysicalReader;

public class ApduExchange {
    /**
     * The status word is the last two bytes read by absolute index, so the limit must be at least
     * 2; 0x90 is cast because Java bytes are signed.
     */
    public static boolean isFailedSw(ByteBuffer buffer) {
        byte sw1 = buffer.get(buffer.limit() - Apdu.SW1SW2_SIZE);
        byte sw2 = buffer.get(buffer.limit() - Apdu.SW1SW2_SIZE + 1);
        return sw1 != (byte) 0x90 || sw2 != 0x00;
    }

    private static void checkSucceeded(ByteBuffer buffer) throws InternalErrorException {
        if (isFailedSw(buffer)) {
            byte sw1 = buffer.get(buffer.limit() - Apdu.SW1SW2_SIZE);
            byte sw2 = buffer.get(buffer.limit() - Apdu.SW1SW2_SIZE + 1);
            throw new InternalErrorException("" +
                    String.format("", sw1) +
                    "" +
                    String.format("", sw2)
            );
        }
    }

    public void reset(PhysicalReader.Transmitter tr) throws PcscException {
        // Sends CLA 0x80, INS 0x00 with a zero length byte and needs no response data.
        ByteBuffer res = transmitWithoutLengthLe(tr, Apdu.t0t1(0x80, 0x00, 0x00, 0x00, 0x00));
        checkSucceeded(res);
    }

    public ByteBuffer receiveAtr(PhysicalReader.Transmitter transmitter) throws PcscException {
        // GET DATA with P1P2 5F51 and Le 0; the status word is checked before being cut off.
        final ByteBuffer resp = transmitWithoutLengthLe(transmitter, Apdu.t0t1(0x00, Apdu.Ins.GET_DATA.get(), 0x5F, 0x51, 0x0));
        checkSucceeded(resp);
        // Cut out sw1sw2
        resp.limit(resp.limit() - Apdu.SW1SW2_SIZE);
        // The slice shares content and ends at the shortened limit.
        return resp.slice();
    }

    /**
     * Only a bare two-byte reply is examined, and at most one follow-up is sent, whose result is
     * returned unchecked. Replacing the last command byte assumes the command ends in Le, which
     * holds for both callers here. Example: reply 6C 10 resends the command with Le = 0x10.
     */
    private ByteBuffer transmitWithoutLengthLe(PhysicalReader.Transmitter tr, Apdu apdu) throws PcscException {

        ByteBuffer res = tr.transmit(apdu);

        if (res.limit() == Apdu.SW1SW2_SIZE) {
            if (res.get(0) == BAD_LENGTH_LE) {
                byte[] commandBytes = apdu.asBytes();
                commandBytes[commandBytes.length - 1] = res.get(1);
                res = tr.transmit(Apdu.wrap(ByteBuffer.wrap(commandBytes)));
            } else if (res.get(0) == RESPONSE_BYTES_AVAILABLE) {
                // The second status byte gives the number of bytes waiting and becomes the Le of
                // GET RESPONSE.
                res = tr.transmit(Apdu.t0t1(0x0, Apdu.Ins.GET_RESPONSE.get(), 0x0, 0x0, res.get(1)));
            }
        }

        return res;
    }

    private static final byte BAD_LENGTH_LE = 0x6c;
    private static final byte RESPONSE_BYTES_AVAILABLE = 0x61;
}
