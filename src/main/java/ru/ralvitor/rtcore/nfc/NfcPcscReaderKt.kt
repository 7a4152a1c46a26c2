package ru.ralvitor.rtcore.nfc

/**
 * In milliseconds: 1,200,000 ms = 20 minutes, matching the IsoDep timeout set in connect.
 */
private const val TRANSMIT_TIMEOUT = 1200000
/**
 * In milliseconds.
 */
private const val HANG_TIMEOUT = 500L
