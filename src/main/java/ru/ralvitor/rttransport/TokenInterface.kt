package ru.ralvitor.rttransport

/**
 * The physical interfaces over which the library looks for tokens.
 */
enum class TokenInterface {
    USB,
    BLUETOOTH,
    NFC,
    SPI
}
