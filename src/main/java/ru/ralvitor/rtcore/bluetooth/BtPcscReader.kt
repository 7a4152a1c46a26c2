/*
 * Presents one connected Bluetooth token as a PC/SC reader whose card is already present. Each
 * APDU sent to the card is handed as raw bytes to the bonded device, and the device's reply
 * becomes the card's answer.
 */
package ru.ralvitor.rtcore.bluetooth

import java.nio.ByteBuffer
import ru.ralvitor.rtcore.bluetooth.device.BtBondedDevice
import ru.ralvitor.rtcore.reader.AbstractPcscReader
import ru.ralvitor.rtcore.reader.PhysicalReader
import ru.ralvitor.rtcore.reader.card.Apdu

/**
 * Exposes one connected Bluetooth token as a PC/SC reader; its card is inserted at construction.
 */
class BtPcscReader internal constructor(val bondedDevice: BtBondedDevice) :
    AbstractPcscReader<BtPcscReader.BtPhysicalReader>() {
    override fun getReaderNamePrefix(): String = "Aktiv Ralvitor ECP BT"

    /**
     * The physical reader is injected before insertCard, so the card is inserted into a reader
     * that already has its transmitter path.
     */
    init {
        injectPhysicalReader(BtPhysicalReader())
        insertCard()
    }

    inner class BtPhysicalReader : PhysicalReader {
        override fun openTransmitter(): PhysicalReader.Transmitter =
            object : PhysicalReader.Transmitter {
                // The transmitter owns no resource: close does nothing and leaves the Bluetooth
                // link to the bonded device.
                override fun transmit(apdu: Apdu): ByteBuffer = bondedDevice.transmit(apdu.asByteBuffer())

                override fun close() {}
            }
    }
}
