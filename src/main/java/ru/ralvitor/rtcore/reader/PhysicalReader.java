/*
 * Hardware side of a reader: openTransmitter yields a closable Transmitter that sends an Apdu and
 * returns the response bytes.
 */
package ru.ralvitor.rtcore.reader;

import java.nio.ByteBuffer;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.reader.card.Apdu;

public interface PhysicalReader {
    interface Transmitter extends AutoCloseable {
        ByteBuffer transmit(Apdu apdu) throws PcscException;

        @Override
        void close() throws PcscException;
    }

    Transmitter openTransmitter() throws PcscException;
}
