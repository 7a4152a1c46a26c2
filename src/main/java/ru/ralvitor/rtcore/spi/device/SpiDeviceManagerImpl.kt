/*
 * Opens every SPI device the manager reports in a background IO coroutine started at construction,
 * logging and skipping names that fail to open. Each opened device is added to a shared set and
 * announced to the listener on Main. close() later waits for that coroutine, closes every stored
 * device on IO, reports each as lost and empties the set.
 */
package ru.ralvitor.rtcore.spi.device

import android.content.Context

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.ralvitor.shared.utility.Logger
import ru.ralvitor.spi.SpiDevice
import ru.ralvitor.spi.SpiManager

class SpiDeviceManagerImpl(
    private val spiManager: SpiManager,
    private val listener: SpiDeviceManager.Listener,
    mainScope: CoroutineScope
) : SpiDeviceManager {

    /**
     * Changed and iterated only on Main, so close() never sees it half-updated.
     */
    internal val spiDevices = mutableSetOf<SpiDevice>()

    private val initDevicesJob: Job = mainScope.launch(Dispatchers.IO) {
        val spiRalvitorNames = spiManager.ralvitorDevices
        if (spiRalvitorNames.isNotEmpty()) {
            Logger.d(SpiDeviceManagerImpl::class.qualifiedName) {
                "Found ${spiRalvitorNames.size} SPI Rutokens: ${spiRalvitorNames.joinToString()}"
            }
        } else {
            Logger.d(SpiDeviceManagerImpl::class.qualifiedName) {
                "SPI Rutokens not found"
            }
        }
        for (spiName in spiRalvitorNames) {
            val spiDevice = try {
                spiManager.openSpiDevice(spiName)
            } catch (exception: IOException) {
                Logger.w(SpiDeviceManagerImpl::class.qualifiedName, exception) {
                    "Cannot open SPI Ralvitor $spiName"
                }
                // A device that fails to open is never announced to the listener; the remaining
                // names are still tried.
                continue
            }
            // Set changes and listener calls happen only on Main, the same dispatcher close()
            // iterates on. NonCancellable stores an opened device even if the scope is cancelled,
            // so close() still closes it.
            withContext(Dispatchers.Main + NonCancellable) {
                spiDevices.add(spiDevice)
                listener.onSpiDeviceFound(spiDevice)
            }
        }
    }

    override fun close(context: Context) {
        // close() returns at once; the devices are closed later in this coroutine.
        GlobalScope.launch(Dispatchers.Main.immediate) {
            // Waiting here makes sure devices still being opened are also closed and reported
            // lost.
            initDevicesJob.join()
            for (spiDevice in spiDevices) {
                try {
                    withContext(Dispatchers.IO) {
                        spiDevice.close()
                    }
                } catch (exception: IOException) {
                    Logger.w(SpiDeviceManagerImpl::class.qualifiedName, exception) {
                        "Cannot close SPI Ralvitor $spiDevice"
                    }
                }
                // Reported lost even when closing threw IOException.
                listener.onSpiDeviceLost(spiDevice)
            }
            // Cleared only after the loop, because removing items while iterating the set would
            // fail.
            spiDevices.clear()
        }
    }
}
