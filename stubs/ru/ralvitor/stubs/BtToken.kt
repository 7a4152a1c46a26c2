/*
 * Stand-in for the Bluetooth token at the far end of the SPP RFCOMM socket: not rebuilt, it lets
 * the library's Bluetooth code run under Robolectric. It reads the host's frames from fromHost and
 * answers SYNCHRONIZE with an empty reply and TRANSMIT with TokenCard's answer, writing each reply to
 * toHost framed by the library's own Message code (same pid and packet number, CRC over header and
 * data). Message and Header are package-private, so they are reached by reflection.
 */
package ru.ralvitor.stubs

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class BtToken(private val fromHost: InputStream, private val toHost: OutputStream) : Closeable {
    private val server = thread(isDaemon = true, name = "BtToken") { serve() }

    /** Stops answering. */
    override fun close() = server.interrupt()

    private fun serve() {
        var received = ByteBuffer.allocate(1024)
        val chunk = ByteArray(512)
        try {
            while (true) {
                // Polled: a pipe's blocked read wakes only once a second unless the writer flushes.
                if (fromHost.available() == 0) {
                    Thread.sleep(5)
                    continue
                }
                received.put(chunk, 0, fromHost.read(chunk))
                // Finds a whole frame the way the host does, keeping the bytes after it.
                val rest = ByteBuffer.allocate(1024)
                val frame = CHECK_START_END.invoke(null, received, rest) as ByteBuffer? ?: continue
                received = rest
                toHost.write(reply(frame))
            }
        } catch (e: IOException) {
            // The host's end of the pipe is gone.
        } catch (e: InterruptedException) {
            // close() ended the wait.
        }
    }

    private fun reply(frame: ByteBuffer): ByteArray {
        val command = PARSE.newInstance(frame)
        val header = GET_HEADER.invoke(command)
        val pid = GET_PID.invoke(header) as Enum<*>
        val data = GET_COMMAND.invoke(command) as ByteBuffer
        val answer = if (pid.name == "TRANSMIT_COMMAND") {
            TokenCard.answer(ByteArray(data.remaining()).also { data.get(it) })
        } else {
            ByteArray(0)
        }
        // A command frame with the host's pid and packet number is the reply the host checks for.
        val reply = MAKE_MESSAGE.invoke(null, pid, ByteBuffer.wrap(answer), GET_PACKET_NUMBER.invoke(header))
        val buffer = GET_BUFFER.invoke(reply) as ByteBuffer
        return ByteArray(buffer.remaining()).also { buffer.get(it) }
    }

    private companion object {
        val MESSAGE: Class<*> = Class.forName("ru.ralvitor.rtcore.bluetooth.device.Message")
        val HEADER: Class<*> = Class.forName("ru.ralvitor.rtcore.bluetooth.device.Header")
        val PARSE = MESSAGE.getDeclaredConstructor(ByteBuffer::class.java).apply { isAccessible = true }
        val CHECK_START_END = MESSAGE.method("checkStartEnd", ByteBuffer::class.java, ByteBuffer::class.java)
        val MAKE_MESSAGE = MESSAGE.method(
            "makeCommandMessage",
            Class.forName("ru.ralvitor.rtcore.bluetooth.device.Header\$Pid"),
            ByteBuffer::class.java,
            Short::class.javaPrimitiveType!!,
        )
        val GET_HEADER = MESSAGE.method("getHeader")
        val GET_COMMAND = MESSAGE.method("getCommand")
        val GET_BUFFER = MESSAGE.method("getBuffer")
        val GET_PID = HEADER.method("getPid")
        val GET_PACKET_NUMBER = HEADER.method("getPacketNumber")

        fun Class<*>.method(name: String, vararg types: Class<*>) =
            getDeclaredMethod(name, *types).apply { isAccessible = true }
    }
}
