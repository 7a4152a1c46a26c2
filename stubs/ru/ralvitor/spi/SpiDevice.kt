/*
 * Stand-in for an SPI token device of the platform's vendor API: not rebuilt, it plays a token on
 * the GlobalPlatform T=1' link so that the library's SPI code can run.
 */
package ru.ralvitor.spi

import java.io.IOException

open class SpiDevice(val name: String) {
    var bitJustification: Int = 0
    var mode: Int = 0
    var bitsPerWord: Int = 8
    var delay: Int = 0
    var frequency: Int = 0

    @Throws(IOException::class)
    open fun write(buffer: ByteArray, length: Int) {
        throw IOException("Not connected")
    }

    @Throws(IOException::class)
    open fun read(buffer: ByteArray, length: Int) {
        throw IOException("Not connected")
    }

    @Throws(IOException::class)
    open fun transfer(tx: ByteArray, rx: ByteArray, length: Int) {
        throw IOException("Not connected")
    }

    @Throws(IOException::class)
    open fun close() {}
}
