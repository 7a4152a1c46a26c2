/*
 * Listens to bonded-device connection events and keeps one reader per connected Bluetooth token,
 * adding it to the inherited reader list on connect and removing it on disconnect. Connections
 * opened on these readers get a Handle built for the reader manager passed in.
 */
package ru.ralvitor.rtcore.bluetooth

import ru.ralvitor.rtcore.bluetooth.device.BtBondedDevice
import ru.ralvitor.rtcore.handle.Handle
import ru.ralvitor.rtcore.reader.AllPcscReaderManager
import ru.ralvitor.rtcore.reader.DefaultPcscReaderManager
import ru.ralvitor.rtcore.reader.PcscReader
import ru.ralvitor.shared.utility.Logger

/**
 * Turns each connected Bluetooth token into a reader and drops it when the connection breaks.
 */
class BtPcscReaderManager internal constructor() :
    DefaultPcscReaderManager<BtPcscReader>(), BtBondedDevice.Listener {

    public override fun open(
        allPcscReaderManager: AllPcscReaderManager,
        reader: PcscReader,
        shareMode: Handle.ShareMode,
        preferredProtocols: Int,
    ): Handle {
        // The constant 2 is passed to Handle.getInstance as given.
        return Handle.getInstance(allPcscReaderManager, reader, 2, shareMode, preferredProtocols)
    }

    override fun onBondedDeviceConnected(bondedDevice: BtBondedDevice) {
        Logger.d(BtPcscReaderManager::class.qualifiedName) { "onBondedDeviceConnected: $bondedDevice" }
        // If building or adding the reader throws, the error is only logged. The callback returns
        // normally and no reader exists for that device.
        try {
            addReader(BtPcscReader(bondedDevice))
        } catch (e: Exception) {
            Logger.e(BtPcscReaderManager::class.qualifiedName, e) { "Cannot add Bluetooth reader" }
        }
    }

    override fun onBondedDeviceDisconnected(bondedDevice: BtBondedDevice) {
        Logger.d(BtPcscReaderManager::class.qualifiedName) { "onBondedDeviceDisconnected: $bondedDevice" }
        // Removal matches readers by equality of their bonded device, so every reader built for
        // that device goes.
        removeReaders { it.bondedDevice == bondedDevice }
    }
}
