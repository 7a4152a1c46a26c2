/*
 * Tests the CCID bulk and interrupt message codecs. Command builders write a 10-byte header
 * followed by the data. Response rebuilds a reply from successive reads and exposes its header
 * fields. InterruptReceiver.Message decodes slot-change and hardware-error interrupts.
 */
package ru.ralvitor.rtcore.usb.ccid.message

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ralvitor.rtcore.exception.CcidException
import ru.ralvitor.shared.utility.asArray

/**
 * Takes ints so that byte values above 0x7F need no casts.
 */
private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

@RunWith(RobolectricTestRunner::class)
class CcidMessageTest {
    @Test
    fun commandsCarryTypeLittleEndianLengthSlot0SequenceAndParameterByte() {
        // With 0x102 (258) data bytes, the length field reads 02 01 00 00 little-endian. The
        // header then carries slot 0, sequence 7 and three parameter bytes.
        val data = ByteArray(0x102) { it.toByte() }
        assertArrayEquals(bytes(0x6F, 0x02, 0x01, 0, 0, 0, 7, 0, 0, 0) + data,
            Command.xfrBlockCommand(7, ByteBuffer.wrap(data)).buffer.array())
        assertArrayEquals(bytes(0x62, 0, 0, 0, 0, 0, 1, Message.POWER_5V.toInt(), 0, 0),
            Command.powerOnCommand(1, Message.POWER_5V).buffer.array())
        assertArrayEquals(bytes(0x61, 2, 0, 0, 0, 0, 2, 1, 0, 0, 0x11, 0x10),
            Command.setParametersCommand(2, Message.PROTOCOL_NUM_T1, ByteBuffer.wrap(bytes(0x11, 0x10))).buffer.array())
        // A sequence of -1 keeps only its low byte, 0xFF.
        assertArrayEquals(bytes(0x63, 0, 0, 0, 0, 0, 0xFF, 0, 0, 0), Command.powerOffCommand(-1).buffer.array())
    }

    @Test
    fun responsesAreReassembledFromChunksAndCheckedForLength() {
        val response = Response()
        // Five bytes are fewer than the 10-byte header, so the header is not yet read.
        val first = ByteBuffer.wrap(bytes(0x80, 3, 0, 0, 0))
        response.addData(first)
        assertFalse(response.isHeaderRead)
        // The second read ends with a byte past the declared length, which stays in its buffer.
        val second = ByteBuffer.wrap(bytes(0, 9, 0x40, 0xFE, 0, 0xAA, 0xBB, 0xCC, 0x55))
        response.addData(second)
        // The header declares 3 data bytes and exactly 3 follow, so nothing is left to read and
        // the trailing 0x55 stays unread in the buffer.
        assertEquals(0, response.bytesLeft())
        assertEquals(3, response.dataLength)
        assertEquals(1, second.remaining())
        // A non-zero type byte (0x80 here) takes precedence over the expected type passed in.
        assertEquals(CcidResponse.RDR_to_PC_DataBlock, response.getCcidResponse(CcidResponse.RDR_to_PC_SlotStatus))
        assertEquals(9, response.sequence.toInt())
        // The error byte 0xFE maps to ICC_MUTE.
        assertEquals(CcidError.ICC_MUTE, CcidError.fromValue(response.error))
        assertArrayEquals(bytes(0xAA, 0xBB, 0xCC), response.data.asArray())
        // A zero type byte takes the expected type.
        assertEquals(CcidResponse.RDR_to_PC_SlotStatus, Response().apply { addData(ByteBuffer.allocate(10)) }
            .getCcidResponse(CcidResponse.RDR_to_PC_SlotStatus))
        // The declared length 00 00 02 00 is 0x20000 bytes, and addData throws CcidException at
        // once.
        assertThrows(CcidException::class.java) { Response().addData(ByteBuffer.wrap(bytes(0x80, 0, 0, 2, 0, 0, 0, 0, 0, 0))) }
    }

    @Test
    fun slotChangeInterruptsTellPresenceAndChange() {
        // In the second byte, bit 0 means present and bit 1 means changed. So 3 is inserted, 2 is
        // removed, and 1 is present but unchanged.
        val inserted = InterruptReceiver.Message.parse(bytes(0x50, 3))
        assertTrue(inserted.isSlot0StateChanged && inserted.isSlot0Present)
        val removed = InterruptReceiver.Message.parse(bytes(0x50, 2))
        assertTrue(removed.isSlot0StateChanged && !removed.isSlot0Present)
        assertFalse(InterruptReceiver.Message.parse(bytes(0x50, 1)).isSlot0StateChanged)
        // Type 0x51 with a 4-byte body parses as a hardware error.
        assertEquals(CcidInterrupt.RDR_to_PC_HardwareError, InterruptReceiver.Message.parse(bytes(0x51, 0, 1, 0)).type)
        // A slot-change message with an extra byte is refused.
        assertThrows(IllegalArgumentException::class.java) { InterruptReceiver.Message.parse(bytes(0x50, 3, 0)) }
    }
}
