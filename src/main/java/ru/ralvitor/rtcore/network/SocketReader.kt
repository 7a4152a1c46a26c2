/*
 * Reads an exact number of bytes from a stream into a ByteBuffer's backing array, failing at end
 * of stream.
 */
package ru.ralvitor.rtcore.network

import java.io.InputStream
import java.nio.ByteBuffer

import ru.ralvitor.rtcore.exception.ConnectionClosedException

class SocketReader(private val input: InputStream) {
    fun readData(buffer: ByteBuffer) {
        val bufferLength = buffer.limit()
        var offset = 0
        // Fills indices 0 until limit and loops because one read may return fewer bytes; a limit
        // of 0 returns at once.
        while (offset != bufferLength) {
            val result = input.read(buffer.array(), offset, bufferLength - offset)
            if (result == -1) {
                throw ConnectionClosedException("Connection closed while read")
            }
            offset += result
        }
    }
}
