/*
 * Tests the Bluetooth framing and the bonded-device link against Robolectric's RFCOMM socket,
 * playing the token by hand. Command frames are built with Message.makeCommandMessage and parsed
 * back with makeReplyMessage. checkCrc32 and the pid and packet-number match reject damaged or
 * foreign replies, and checkStartEnd cuts one frame out of a stream of read bytes. The link test
 * writes replies into the socket's input feeder and reads what the host wrote from its output
 * sink, so each reply must follow the frame it answers.
 */
package ru.ralvitor.rtcore.bluetooth.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.ralvitor.rtcore.bluetooth.awaitBt
import ru.ralvitor.rtcore.bluetooth.device.exception.BadDataBtException
import ru.ralvitor.rtcore.exception.pcsc.InternalErrorException

@RunWith(RobolectricTestRunner::class)
class BtTransportTest {
    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter

    /**
     * Copies the remaining bytes and advances the buffer's position past them.
     */
    private fun ByteBuffer.bytes() = ByteArray(remaining()).also { get(it) }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /**
     * Gives the complete encoded frame bytes, from start marker to end marker, that the host would
     * send for this pid, packet number and data.
     */
    private fun frame(pid: Header.Pid, packetNumber: Int, data: ByteArray) =
        Message.makeCommandMessage(pid, ByteBuffer.wrap(data), packetNumber.toShort()).buffer.bytes()

    /** Reads one frame, up to its end byte, within 5 s. */
    private fun InputStream.frame(): ByteArray {
        val end = System.currentTimeMillis() + 5000
        val out = ByteArrayOutputStream()
        while (true) {
            // Polls available() instead of blocking in read, so a frame that never comes fails the
            // check after 5 s instead of hanging the test.
            while (available() == 0) {
                check(System.currentTimeMillis() < end)
                Thread.sleep(2)
            }
            val b = read().also(out::write)
            // The first '\n' ends the frame because escaping keeps raw '\n' out of a frame's body;
            // the returned bytes include it.
            if (b == '\n'.code) return out.toByteArray()
        }
    }

    @Test
    fun framesAreEscapedCrcCheckedMatchedToTheirCommandAndCutFromTheStream() {
        // The data holds each byte the framing treats specially, plus a plain 1.
        val data = bytes(':'.code, '\n'.code, '\\'.code, '$'.code, 1)
        val sent = Message.makeCommandMessage(Header.Pid.TRANSMIT_COMMAND, ByteBuffer.wrap(data), 0x0102)
        val raw = sent.buffer.bytes()
        val body = raw.copyOfRange(1, raw.size - 1)
        assertEquals(':'.code.toByte(), raw.first())
        assertEquals('\n'.code.toByte(), raw.last())
        assertFalse(body.contains(':'.code.toByte()) || body.contains('\n'.code.toByte()))
        // The body ends with the escaped data: ':' becomes \c, '\n' becomes \n, '\\' becomes \\
        // and '$' becomes \$, then the byte 1 stays as it is, 2+2+2+2+1 = 9 bytes.
        assertArrayEquals("\\c\\n\\\\\\$".toByteArray() + 1, body.copyOfRange(body.size - 9, body.size))

        // A reply is parsed back: header fields little-endian at their offsets, data unescaped.
        val reply = Message.makeReplyMessage(ByteBuffer.wrap(raw), sent)
        assertArrayEquals(bytes(16, 1, 1, 2), reply.header.array().copyOfRange(0, 4))
        // At offsets 8 and 9 the packet number 0x0102 appears low byte first as 2, 1, followed by
        // the data length 5.
        assertArrayEquals(bytes(2, 1, 5, 0, 0), reply.header.array().copyOfRange(8, 13))
        assertArrayEquals(data, reply.command.bytes())
        reply.checkCrc32()
        reply.checkRet()

        // One changed data byte breaks the CRC; another packet number or pid breaks the match.
        val damaged = raw.copyOf().also { it[it.size - 2] = 2 }
        assertThrows(BadDataBtException::class.java) { Message.makeReplyMessage(ByteBuffer.wrap(damaged), sent).checkCrc32() }
        val other = Message.makeCommandMessage(Header.Pid.TRANSMIT_COMMAND, ByteBuffer.wrap(data), 0x0103)
        // A packet-number or pid mismatch is rejected by makeReplyMessage itself, before any CRC
        // check.
        assertThrows(BadDataBtException::class.java) { Message.makeReplyMessage(ByteBuffer.wrap(raw), other) }
        val sync = Message.makeCommandMessage(Header.Pid.SYNCHRONIZE_COMMAND, ByteBuffer.wrap(data), 0x0102)
        assertThrows(BadDataBtException::class.java) { Message.makeReplyMessage(ByteBuffer.wrap(raw), sync) }

        // A frame is cut from the stream after any noise, and the bytes after it are kept.
        val stream = ByteBuffer.allocate(1024).put(bytes(7, 7)).put(raw).put(bytes(9, 9))
        val rest = ByteBuffer.allocate(1024)
        // The two noise bytes before the start marker are skipped. The two bytes after the end
        // marker are copied into rest, leaving its position at 2.
        assertArrayEquals(raw, Message.checkStartEnd(stream, rest).bytes())
        assertEquals(2, rest.position())
        // What remains holds no start marker, so no frame is returned.
        assertNull(Message.checkStartEnd(rest, ByteBuffer.allocate(1024)))
        // Of two frames in one read the first is cut and the second kept, whole or begun.
        val next = frame(Header.Pid.TRANSMIT_COMMAND, 2, bytes(5))
        // The second frame is tried whole and cut to its first 5 bytes; in both cases every byte
        // of it is kept for the next read.
        for (second in listOf(next, next.copyOf(5))) {
            val kept = ByteBuffer.allocate(1024)
            assertArrayEquals(raw, Message.checkStartEnd(ByteBuffer.allocate(1024).put(raw).put(second), kept).bytes())
            assertEquals(second.size, kept.position())
        }
    }

    @Test
    fun aDamagedReplyIsRetriedWithTheSamePacketAtMostThreeTimes() {
        val device = adapter.getRemoteDevice("00:11:22:33:44:66")
        val socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        val fromHost = shadowOf(socket).outputStreamSink
        val toHost = shadowOf(socket).inputStreamFeeder
        val bonded = BtBondedDeviceImpl(device)
        // initialize writes a synchronize frame with packet number 0 and no data. The link counts
        // as connected only after a matching reply is echoed back.
        bonded.initialize()
        // Connecting synchronizes with packet 0; the reply echoes pid and packet number.
        assertArrayEquals(frame(Header.Pid.SYNCHRONIZE_COMMAND, 0, ByteArray(0)), fromHost.frame())
        toHost.write(frame(Header.Pid.SYNCHRONIZE_COMMAND, 0, ByteArray(0)))
        assertTrue(awaitBt { bonded.isConnected })

        val apdu = bytes(0, 0xDA, 0, 0, 1, 7)
        val answer = bytes(7, 0x90, 0)
        // Each damaged reply carries the right pid and packet number but a wrong last data byte,
        // so only its CRC fails.
        val damaged = { packet: Int -> frame(Header.Pid.TRANSMIT_COMMAND, packet, answer).also { it[it.size - 2] = 1 } }
        val pool = Executors.newSingleThreadExecutor()
        // transmit blocks until a reply comes, so it runs on a worker thread while the test thread
        // plays the token.
        val first = pool.submit<ByteBuffer> { bonded.transmit(ByteBuffer.wrap(apdu)) }
        val sent = fromHost.frame()
        // The first APDU after the synchronize exchange goes out as packet 1.
        assertArrayEquals(frame(Header.Pid.TRANSMIT_COMMAND, 1, apdu), sent)
        toHost.write(damaged(1))
        // After the damaged reply the host sends the same frame again byte for byte, and the good
        // reply then completes the call.
        assertArrayEquals(sent, fromHost.frame())
        toHost.write(frame(Header.Pid.TRANSMIT_COMMAND, 1, answer))
        assertArrayEquals(answer, first.get().bytes())

        val second = pool.submit<ByteBuffer> { bonded.transmit(ByteBuffer.wrap(apdu)) }
        // The next APDU is packet 2. Three sends each meet a bad CRC and no fourth send comes; the
        // call then fails with InternalErrorException.
        repeat(3) {
            assertArrayEquals(frame(Header.Pid.TRANSMIT_COMMAND, 2, apdu), fromHost.frame())
            toHost.write(damaged(2))
        }
        val failure = assertThrows(ExecutionException::class.java) { second.get() }
        assertTrue(failure.cause is InternalErrorException)
        // Bad data leaves the link up.
        assertTrue(bonded.isConnected)
        bonded.close()
        pool.shutdown()
    }

    @Test
    fun onlyClassicDevicesNamedWithThePrefixAreTokens() {
        // All three devices share the token's name and differ only in type; only the classic one
        // counts.
        fun device(address: String, type: Int) = adapter.getRemoteDevice(address).also {
            shadowOf(it).setName("Ralvitor ECP BT 0001")
            shadowOf(it).setType(type)
        }
        assertTrue(device("00:11:22:33:44:01", BluetoothDevice.DEVICE_TYPE_CLASSIC).isRalvitorBluetoothClassic())
        assertFalse(device("00:11:22:33:44:02", BluetoothDevice.DEVICE_TYPE_LE).isRalvitorBluetoothClassic())
        assertFalse(device("00:11:22:33:44:03", BluetoothDevice.DEVICE_TYPE_DUAL).isRalvitorBluetoothClassic())
    }
}
