/*
 * Wraps a LocalSocket, exposing its input as a SocketReader and its raw output stream; closing it
 * closes the socket.
 */
package ru.ralvitor.rtcore.network

import android.net.LocalSocket

import java.io.Closeable
import java.io.OutputStream

import kotlin.jvm.JvmField

class Socket(@JvmField val socket: LocalSocket) : Closeable {
    @JvmField
    val input = SocketReader(socket.inputStream)

    @JvmField
    val output: OutputStream = socket.outputStream

    override fun close() {
        socket.close()
    }
}
