/*
 * Stand-in for android.net.LocalServerSocket, which Robolectric cannot bind: not rebuilt, it only
 * lets RtCore (whose NetworkServer opens one) be built and closed under Robolectric. No client
 * ever connects: accept() waits until the socket is closed or the waiting thread is interrupted.
 */
package ru.ralvitor.stubs

import android.net.LocalServerSocket
import android.net.LocalSocket
import java.io.FileDescriptor
import java.io.IOException
import java.util.concurrent.CountDownLatch
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocalServerSocket::class)
class ShadowLocalServerSocket {
    private val closed = CountDownLatch(1)

    @Implementation
    protected fun __constructor__(name: String) {}

    @Implementation
    protected fun accept(): LocalSocket {
        try {
            closed.await()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        throw IOException("Socket is closed")
    }

    @Implementation
    protected fun getFileDescriptor(): FileDescriptor = FileDescriptor()

    @Implementation
    protected fun close() = closed.countDown()
}
