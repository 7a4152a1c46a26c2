/*
 * PC/SC reader over one SpiDevice: construction builds its SpiPhysicalReader and immediately marks
 * a card as inserted.
 */
package ru.ralvitor.rtcore.spi

import ru.ralvitor.rtcore.reader.AbstractPcscReader
import ru.ralvitor.spi.SpiDevice

class SpiPcscReader internal constructor(val spiDevice: SpiDevice) :
    AbstractPcscReader<SpiPhysicalReader>() {
    override fun getReaderNamePrefix(): String = "Aktiv Ralvitor ECP SPI"

    init {
        injectPhysicalReader(SpiPhysicalReader(spiDevice))
        insertCard()
    }
}
