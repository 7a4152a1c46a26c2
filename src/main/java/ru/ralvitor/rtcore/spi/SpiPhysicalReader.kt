/*
 * Configures an SpiDevice in two stages: fixed default settings to read the device's CIP, then the
 * timing reported in that CIP for later traffic. Each openTransmitter call creates a new
 * SpiTransmitter over the one shared transport, using the CIP's IFSC.
 */
package ru.ralvitor.rtcore.spi

import ru.ralvitor.rtcore.reader.PhysicalReader
import ru.ralvitor.rtcore.spi.device.BITS_PER_WORD
import ru.ralvitor.rtcore.spi.device.DEFAULT_DELAY_MICROS
import ru.ralvitor.rtcore.spi.device.DEFAULT_FREQUENCY_KHZ
import ru.ralvitor.rtcore.spi.device.SpiPhysicalTransport
import ru.ralvitor.rtcore.spi.tpdut1ex.TpduT1Ex
import ru.ralvitor.shared.utility.Logger
import ru.ralvitor.spi.SpiDevice

class SpiPhysicalReader internal constructor(spiDevice: SpiDevice) : PhysicalReader {
    private val spiTransport: SpiPhysicalTransport
    private val ifsc: Int

    init {
        // Initial settings used to read the CIP
        spiDevice.bitJustification = 0
        spiDevice.mode = 0
        spiDevice.bitsPerWord = BITS_PER_WORD
        spiDevice.delay = DEFAULT_DELAY_MICROS
        spiDevice.frequency = DEFAULT_FREQUENCY_KHZ * 1000

        // The temporary transmitter uses the default IFSC and a transport without CIP timing, and
        // use closes it before the device is reconfigured.
        val cip = SpiTransmitter(SpiPhysicalTransport(spiDevice), TpduT1Ex.DEFAULT_IFSC).use { it.readCip() }
        Logger.d(SpiPhysicalReader::class.qualifiedName) { "CIP was read successfully: $cip" }

        spiDevice.delay = cip.physicalLayerParams.segtMicros
        spiDevice.frequency = cip.physicalLayerParams.mcfKHz * 1000
        // The value passed is mpotMultiplier times 100, e.g. 5 gives 500, while frequencies are
        // converted from kHz to Hz by ×1000.
        spiTransport =
            SpiPhysicalTransport(
                spiDevice,
                cip.physicalLayerParams.mpotMultiplier * 100L,
                cip.dataLayerParams.bwtMillis,
            )
        ifsc = cip.dataLayerParams.ifsc
    }

    override fun openTransmitter(): PhysicalReader.Transmitter {
        return SpiTransmitter(spiTransport, ifsc)
    }
}
