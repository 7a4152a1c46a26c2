package ru.ralvitor.rtcore.spi

/**
 * lazyMessage is evaluated only when the condition fails.
 */
internal fun checkSpiSendReceiveCondition(condition: Boolean, lazyMessage: () -> String) {
    if (!condition) {
        throw SpiSendReceiveException(lazyMessage())
    }
}
