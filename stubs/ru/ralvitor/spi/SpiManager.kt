/*
 * Stand-in for the SPI system service of the platform's vendor ("spi", behind
 * android.permission.USE_SPI), which no registry serves. It names the SPI token devices and opens
 * them; each one is played by a SpiDevice stand-in.
 */
package ru.ralvitor.spi

import java.io.IOException

open class SpiManager(val ralvitorDevices: List<String>) {
    @Throws(IOException::class)
    open fun openSpiDevice(name: String): SpiDevice {
        if (name !in ralvitorDevices) throw IOException("No SPI device $name")
        return SpiDevice(name)
    }
}
