/*
 * Stand-in for a USB CCID token: a one-slot CCID reader holding the shared TokenCard, not rebuilt.
 * It answers what the library's CCID code asks over a UsbDeviceConnection (played by
 * ShadowCcidConnection): GET_STATUS, its raw descriptors with the CCID class descriptor, and the
 * bulk messages IccPowerOn, IccPowerOff, SetParameters and XfrBlock, so that the code can run under
 * Robolectric. At APDU level an XfrBlock carries an APDU; at TPDU level it carries a PPS request or
 * a T=1 block, which the card side unwraps and wraps (LRC, chaining both ways, R- and S-blocks). A
 * token with an interrupt endpoint tells of card removal and insertion with NotifySlotChange
 * through Robolectric's ShadowUsbRequest.
 */
package ru.ralvitor.stubs

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class UsbCcidToken(private val level: Level, interrupt: Boolean = false) {
    /** The exchange level the CCID class descriptor announces, with the features that go with it. */
    enum class Level(val features: Int) {
        /** Short and extended APDUs; the reader does PPS and the IFSD exchange itself. */
        APDU(0x000404BE),
        /**
         * T=1 blocks; the host does PPS and the IFSD exchange. The reader powers a card up on
         * insertion but leaves the voltage to the host.
         */
        TPDU(0x00010034)
    }

    private val endpoints = listOfNotNull(
        UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        // A one-slot NotifySlotChange fills a 2-byte packet; ShadowUsbRequest reads whole packets.
        if (interrupt) UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 2, 8) else null
    )

    val device: UsbDevice = UsbConfiguration(1, null, 0x80, 50).let { configuration ->
        configuration.setInterfaces(arrayOf(UsbInterface(0, 0, null, 0x0B, 0, 0).apply {
            setEndpoints(endpoints.toTypedArray())
        }))
        UsbDevice.Builder("/dev/bus/usb/001/%03d".format(++count), VENDOR_ID, PRODUCT_ID, 0, 0, 0,
            null, null, "1.00", arrayOf(configuration), null, false, false, false, false, false)
            .build(IUsbSerialReader.Default())
    }.also { tokens[it.deviceName] = this }

    /** Connections that claimed the interface and are not closed yet. */
    val connections = mutableSetOf<ShadowCcidConnection>()
    private var plugged = true
    private var cardPresent = true
    private var powered = false
    /** The reply to the last bulk OUT command not yet read from bulk IN. */
    private val reply = ArrayDeque<Byte>()

    // The card's T=1 state, reset at power-on.
    private var hostNs = 0
    private var cardNs = 0
    private var ifsd = 32
    private val chain = ByteArrayOutputStream()
    private val chunks = ArrayDeque<List<Byte>>()
    private var lastBlock: ByteArray? = null

    fun claim(connection: ShadowCcidConnection) = plugged.also { if (it) connections += connection }

    /** A standard GET_STATUS to the device: two status bytes, or a failure once unplugged. */
    fun controlTransfer(requestType: Int, request: Int, buffer: ByteArray, length: Int): Int {
        if (!plugged || requestType != 0x80 || request != 0 || length < 2) return -1
        buffer.fill(0, 0, 2)
        return 2
    }

    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int): Int {
        if (!plugged) return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            reply.addAll(answer(buffer.copyOf(length)).asList())
            return length
        }
        if (reply.isEmpty()) return -1
        val count = minOf(length, reply.size)
        repeat(count) { buffer[it] = reply.removeFirst() }
        return count
    }

    /** Device, configuration, interface, CCID class and endpoint descriptors. */
    fun rawDescriptors(): ByteArray {
        val ccid = bytes(0x36, 0x21, *le(0x0110, 2), 0, 0x07, *le(2, 4), *le(4000, 4), *le(4000, 4), 0,
            *le(10752, 4), *le(344064, 4), 0, *le(0xFE, 4), *le(0, 4), *le(0, 4), *le(level.features, 4),
            *le(271, 4), 0xFF, 0xFF, 0, 0, 0, 1)
        val tail = bytes(9, 4, 0, 0, endpoints.size, 0x0B, 0, 0, 0) + ccid + endpoints.fold(byteArrayOf()) { all, e ->
            all + bytes(7, 5, e.address, e.attributes, *le(e.maxPacketSize, 2), e.interval)
        }
        return bytes(18, 1, *le(0x0200, 2), 0, 0, 0, 64, *le(VENDOR_ID, 2), *le(PRODUCT_ID, 2), *le(0x0100, 2),
            0, 0, 0, 1) + bytes(9, 2, *le(9 + tail.size, 2), 1, 1, 0, 0x80, 50) + tail
    }

    /** Takes the card out of the slot or puts it back, and tells of it with NotifySlotChange. */
    fun setCardPresent(present: Boolean) {
        cardPresent = present
        powered = false
        connections.forEach { it.writeIncomingData(bytes(0x50, if (present) 3 else 2)) }
    }

    fun unplug() {
        plugged = false
    }

    /** The reply to one CCID command: the type the command calls for, its slot and sequence. */
    private fun answer(command: ByteArray): ByteArray {
        val body = command.copyOfRange(10, command.size)
        fun reply(type: Int, status: Int, error: Int = 0, data: ByteArray = byteArrayOf(), b9: Byte = 0) =
            ByteBuffer.allocate(10 + data.size).order(ByteOrder.LITTLE_ENDIAN).put(type.toByte()).putInt(data.size)
                .put(command[5]).put(command[6]).put(status.toByte()).put(error.toByte()).put(b9).put(data).array()
        // bmICCStatus: 0 present and active, 1 present and inactive, 2 no card; failed with ICC_MUTE
        val failed = 0x40 or if (!cardPresent) 2 else if (powered) 0 else 1
        return when (command[0].toInt()) {
            // bPowerSelect 0 (automatic) needs automatic voltage selection; bError 7 points at it
            0x62 -> if (!cardPresent) reply(0x80, failed, ICC_MUTE)
            else if (command[7].toInt() == 0 && level.features and 8 == 0) reply(0x80, failed, 7) else {
                powered = true
                hostNs = 0; cardNs = 0; ifsd = 32; chain.reset(); chunks.clear(); lastBlock = null
                reply(0x80, 0, data = TokenCard.ATR)
            }
            0x63 -> {
                powered = false
                reply(0x81, if (cardPresent) 1 else 2)
            }
            0x61 -> if (powered) reply(0x82, 0, data = body, b9 = command[7]) else reply(0x82, failed, ICC_MUTE)
            0x6F -> (if (!powered) null else if (level == Level.APDU) TokenCard.answer(body) else tpdu(body))
                ?.let { reply(0x80, 0, data = it) } ?: reply(0x80, failed, ICC_MUTE)
            else -> reply(0x81, failed, 0) // command not supported
        }
    }

    /** The card's answer to a PPS request or a T=1 block; null where it stays mute. */
    private fun tpdu(data: ByteArray): ByteArray? {
        // A PPS request (PPSS 0xFF) with a good PCK is accepted by echoing it.
        if (data.firstOrNull() == 0xFF.toByte()) return if (lrc(data) == 0) data else null
        if (data.size < 4 || lrc(data) != 0 || (data[2].toInt() and 0xFF) != data.size - 4) return rBlock(1)
        val pcb = data[1].toInt() and 0xFF
        val info = data.copyOfRange(3, data.size - 1)
        return when {
            pcb and 0x80 == 0 -> iBlock(pcb, info)
            // R-block: the next block of the card's chain when asked for, otherwise the last again
            pcb and 0x40 == 0 -> if (chunks.isNotEmpty() && (pcb shr 4 and 1) == cardNs) nextBlock()
                else lastBlock ?: rBlock(2)
            // S-block request: its response; IFS sets the IFSD
            pcb and 0x20 == 0 -> {
                if (pcb and 0x1F == 1) ifsd = info[0].toInt() and 0xFF
                block(pcb or 0x20, info)
            }
            else -> rBlock(2)
        }
    }

    private fun iBlock(pcb: Int, info: ByteArray): ByteArray {
        if ((pcb shr 6 and 1) != hostNs) return rBlock(2)
        hostNs = hostNs xor 1
        chain.write(info)
        // More data: acknowledge and wait for the rest of the chain
        if (pcb and 0x20 != 0) return rBlock(0)
        chunks.addAll(TokenCard.answer(chain.toByteArray()).asList().chunked(ifsd))
        chain.reset()
        return nextBlock()
    }

    private fun nextBlock(): ByteArray {
        val info = chunks.removeFirst().toByteArray()
        return block(cardNs shl 6 or if (chunks.isEmpty()) 0 else 0x20, info).also {
            cardNs = cardNs xor 1
            lastBlock = it
        }
    }

    /** An R-block asking for the host's next I-block, with error code 0, 1 (EDC) or 2. */
    private fun rBlock(error: Int) = block(0x80 or (hostNs shl 4) or error, byteArrayOf())

    private fun block(pcb: Int, info: ByteArray): ByteArray =
        (bytes(0, pcb, info.size) + info).let { it + lrc(it).toByte() }

    companion object {
        private const val VENDOR_ID = 0x1209
        private const val PRODUCT_ID = 0x0001
        private const val ICC_MUTE = 0xFE
        private var count = 0
        private val tokens = mutableMapOf<String, UsbCcidToken>()

        fun of(device: UsbDevice) = tokens.getValue(device.deviceName)

        private fun lrc(data: ByteArray) = data.fold(0) { lrc, b -> lrc xor (b.toInt() and 0xFF) }
        private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
        private fun le(value: Int, size: Int) = IntArray(size) { value shr 8 * it and 0xFF }
    }
}
