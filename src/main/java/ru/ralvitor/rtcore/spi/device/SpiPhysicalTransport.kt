package ru.ralvitor.rtcore.spi.device

import java.nio.ByteBuffer

import ru.ralvitor.rtcore.spi.checkSpiSendReceiveCondition
import ru.ralvitor.shared.utility.asArray
import ru.ralvitor.spi.SpiDevice

private const val DEFAULT_POLLING_TIME_MICROS = 1_000L
private const val DEFAULT_BLOCK_WAITING_TIME_MILLIS = 300
private const val MESSAGE_MIN_LENGTH = 6
private const val LENGTH_VALUE_OFFSET = 1
private const val POLLING_TIMEOUT_MULTIPLIER = 3
const val DEFAULT_BLOCK_WAITING_TIME_MULTIPLIER = 1
const val DEFAULT_FREQUENCY_KHZ = 1_000
const val DEFAULT_DELAY_MICROS = 200
const val BITS_PER_WORD = 8

/**
 * Communicates with a ralvitor through SPI.
 *
 * Since the length of response is not known in advance,
 * the packet is received in two read operations:
 * 1. The polled first byte and the header of [MESSAGE_MIN_LENGTH] - 1 bytes, which contains the length.
 * 2. Last bytes of the package whose length is known from the header.
 */
class SpiPhysicalTransport constructor(
    private val spiDevice: SpiDevice,
    private val pollingDelayMicros: Long = DEFAULT_POLLING_TIME_MICROS,
    private val blockWaitingTimeMillis: Int = DEFAULT_BLOCK_WAITING_TIME_MILLIS
) {

    /**
     * Communicates with the slave by writing data and polling until the first byte of response is non-zero,
     * then reads and returns the rest of the packet.
     *
     * The returned buffer is formed as follows:
     * First byte - the polled byte.
     * Next 5 bytes - header, holding the length of the rest at offset [LENGTH_VALUE_OFFSET].
     * Rest bytes - additional data of that length.
     *
     * @param buffer The data to be written to the slave.
     * @param bwtMultiplier Multiplier of the polling timeout,
     *        which is blockWaitingTimeMillis * bwtMultiplier * [POLLING_TIMEOUT_MULTIPLIER].
     * @return The data received from the slave.
     */
    fun sendReceive(
        buffer: ByteBuffer,
        bwtMultiplier: Int = DEFAULT_BLOCK_WAITING_TIME_MULTIPLIER
    ): ByteBuffer {
        val dataOut = buffer.asArray()
        spiDevice.write(dataOut, dataOut.size)

        // With defaults: 300 * 1 * 3 = 900 ms.
        val timeout = blockWaitingTimeMillis * bwtMultiplier * POLLING_TIMEOUT_MULTIPLIER
        val checkedByte = poll(timeout)
        // The first byte was already consumed by poll(), so only the remaining 5 header bytes are
        // read.
        val erpHeaderBuffer = ByteArray(MESSAGE_MIN_LENGTH - 1)
        spiDevice.read(erpHeaderBuffer, erpHeaderBuffer.size)

        // ByteBuffer is big-endian by default. toUShort keeps values of 0x8000 and above positive,
        // giving 0..65535.
        val length = ByteBuffer.wrap(erpHeaderBuffer)
            .getShort(LENGTH_VALUE_OFFSET)
            .toUShort().toInt()
        // Caps the whole packet at 6 + 4089 = 4095 bytes.
        checkSpiSendReceiveCondition(length <= 4089) {
            "Length cannot be greater than 4089: $length"
        }

        // After both puts the position is 6, where the payload goes.
        val sendReceiveBuffer = ByteBuffer.allocate(MESSAGE_MIN_LENGTH + length)
            .put(checkedByte)
            .put(erpHeaderBuffer)
        // With zero length there is no second read, and the buffer holds just the 6 bytes.
        if (length > 0) {
            val messageRpdoBuffer = ByteArray(length)
            spiDevice.read(messageRpdoBuffer, messageRpdoBuffer.size)
            sendReceiveBuffer.put(messageRpdoBuffer)
        }

        // Rewinds so the caller reads from the polled byte. The limit stays at the capacity.
        return sendReceiveBuffer.apply {
            position(0)
        }
    }

    /**
     * Polls the first byte of response until it is non-zero.
     *
     * @param timeoutMillis The timeout after which polling will stop.
     * @return The first byte of response.
     * @throws InterruptedException If the polling was interrupted by another thread
     */
    private fun poll(timeoutMillis: Int): Byte {
        // A zero byte is sent on each transfer just to clock in one response byte.
        val bufferOut = ByteArray(1)
        val bufferIn = ByteArray(1)
        val startTime = System.currentTimeMillis()
        while (true) {
            // Checked before each transfer. Thread.sleep also throws if an interrupt arrives while
            // sleeping.
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedException("SPI polling interrupted")
            }

            spiDevice.transfer(bufferOut, bufferIn, 1)
            if (bufferIn.single() != 0.toByte()) {
                return bufferIn.single()
            }
            // Integer division: 1000 µs sleeps 1 ms, and anything under 1000 µs sleeps 0 ms.
            Thread.sleep(pollingDelayMicros / 1_000)

            // The timeout is checked only after a zero byte and a sleep, so polling can overrun by
            // one delay.
            val sendReceiveTime = System.currentTimeMillis() - startTime
            checkSpiSendReceiveCondition(sendReceiveTime <= timeoutMillis) {
                "SPI polling timeout $timeoutMillis"
            }
        }
    }
}
