/*
 * Throws an IOException subtype when an SPI exchange check fails, building the message only on
 * failure.
 */
package ru.ralvitor.rtcore.spi

import java.io.IOException

class SpiSendReceiveException(message: String) : IOException(message)

internal fun checkSpiSendReceiveCondition(condition: Boolean, lazyMessage: () -> String) {
    if (!condition) {
        throw SpiSendReceiveException(lazyMessage())
    }
}
