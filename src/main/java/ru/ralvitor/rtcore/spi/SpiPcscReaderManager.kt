/*
 * Keeps the SPI PC/SC readers in step with SpiDeviceManager callbacks: a found device becomes a
 * new SpiPcscReader, and a lost device removes every reader built on it. Handles for these readers
 * are created through Handle.getInstance.
 */
package ru.ralvitor.rtcore.spi

import ru.ralvitor.rtcore.handle.Handle
import ru.ralvitor.rtcore.reader.AllPcscReaderManager
import ru.ralvitor.rtcore.reader.DefaultPcscReaderManager
import ru.ralvitor.rtcore.reader.PcscReader
import ru.ralvitor.rtcore.spi.device.SpiDeviceManager
import ru.ralvitor.shared.utility.Logger
import ru.ralvitor.spi.SpiDevice

class SpiPcscReaderManager internal constructor() :
    DefaultPcscReaderManager<SpiPcscReader>(), SpiDeviceManager.Listener {

    public override fun open(
        allPcscReaderManager: AllPcscReaderManager,
        reader: PcscReader,
        shareMode: Handle.ShareMode,
        preferredProtocols: Int,
    ): Handle {
        return Handle.getInstance(
            allPcscReaderManager,
            reader,
            2,
            shareMode,
            preferredProtocols,
        )
    }

    override fun onSpiDeviceFound(spiDevice: SpiDevice) {
        Logger.d(SpiPcscReaderManager::class.qualifiedName) { "onSpiDeviceFound: $spiDevice" }

        // Building the reader talks to the device, so a failure is logged and that device is left
        // without a reader instead of throwing to the callback's caller.
        try {
            addReader(SpiPcscReader(spiDevice))
        } catch (e: Exception) {
            Logger.e(SpiPcscReaderManager::class.qualifiedName, e) { "Cannot add SPI reader" }
        }
    }

    override fun onSpiDeviceLost(spiDevice: SpiDevice) {
        Logger.d(SpiPcscReaderManager::class.qualifiedName) { "onSpiDeviceLost: $spiDevice" }
        removeReaders { it.spiDevice == spiDevice }
    }
}
