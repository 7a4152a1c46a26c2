package ru.ralvitor.rtcore.spi.device

import android.content.Context

import ru.ralvitor.rtcore.utils.ContextCloseable
import ru.ralvitor.shared.utility.Logger
import ru.ralvitor.shared.utility.hasPermission
import ru.ralvitor.spi.SpiDevice
import ru.ralvitor.spi.SpiManager

const val SPI_SYSTEM_SERVICE = "spi"
private const val SPI_PERMISSION = "android.permission.USE_SPI"

/**
 * Returns the SPI system service, or null if the service is not found
 * or [SPI_PERMISSION] is not granted.
 */
val Context.spiManager: SpiManager?
    get() {
        // Returns null where the platform provides no such service.
        val spiService = getSystemService(SPI_SYSTEM_SERVICE)
        if (spiService == null) {
            Logger.w(SpiDeviceManager::class.qualifiedName) {
                "Ralvitor will not be reachable via SPI: SPI system service not found"
            }
            return null
        }
        // The missing service is checked and logged first, before the permission.
        if (!hasPermission(SPI_PERMISSION)) {
            Logger.w(SpiDeviceManager::class.qualifiedName) {
                "Ralvitor will not be reachable via SPI: $SPI_PERMISSION is not granted"
            }
            return null
        }
        // Throws ClassCastException if the service is not a SpiManager.
        return spiService as SpiManager
    }

/**
 * Finds all connected SPI rutokens.
 *
 * For usage, see [SpiDeviceManager.Listener]
 */
interface SpiDeviceManager : ContextCloseable {
    /**
     * Close all found rutokens and report each of them as lost.
     */
    override fun close(context: Context)

    /**
     * Listener that will be called on found and lost ralvitor.
     */
    interface Listener {
        /**
         * [spiDevice] will be opened before the call [onSpiDeviceFound].
         */
        fun onSpiDeviceFound(spiDevice: SpiDevice)
        // Called from close() after closing the device was attempted, even if closing failed.
        fun onSpiDeviceLost(spiDevice: SpiDevice)
    }
}
