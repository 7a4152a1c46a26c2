package ru.ralvitor.example

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.ralvitor.rtcore.network.PcscTestClient
import ru.ralvitor.rttransport.InitParameters
import ru.ralvitor.rttransport.RtCore
import ru.ralvitor.rttransport.RtTransport
import ru.ralvitor.rttransport.TokenInterface
import ru.ralvitor.spi.SpiManager

/**
 * What an application and its PC/SC client do with the library, run under Robolectric with the
 * SPI token stand-in of stubs/ as the platform's "spi" service:
 *
 *     mvn -B -q -Pexample test -Dapdu=00A4040000
 */
@RunWith(RobolectricTestRunner::class)
class SpiTokenExample {
    @Test
    fun run() {
        val text = System.getProperty("apdu", "00A4040000")
        val apdu = parseApdu(text) ?: return println("Malformed APDU '$text': give at least 4 bytes in hex")

        // The platform's part: its "spi" service and the permission to use it.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setSystemService("spi", SpiManager(listOf("spi0")))
        shadowOf(app).grantPermissions("android.permission.USE_SPI")

        // The application's part.
        val rtCore = RtCore.getInstance()
        var readerPresent = false
        rtCore.addPcscReaderObserver(object : RtTransport.PcscReaderObserver {
            override fun onReaderAdded(reader: RtTransport.PcscReader) {
                println("Reader added: ${reader.name}")
                readerPresent = true
            }

            override fun onReaderRemoved(reader: RtTransport.PcscReader) {
                println("Reader removed: ${reader.name}")
                readerPresent = false
            }
        })
        rtCore.initialize(app, InitParameters(TokenInterface.SPI))
        runMainLooperUntil { readerPresent }

        // The PC/SC client's part, over the library's socket.
        PcscTestClient(rtCore.maintenance.makeNewConnectedSocketFd()!!).use { client ->
            val reader = client.listReaders().readersNamesList.first()
            val card = client.connect(reader).card
            val answer = client.transmit(card, apdu).recvBuffer.toByteArray()
            println("$reader: ${text.uppercase()} -> ${answer.joinToString("") { "%02X".format(it) }}")
            client.disconnect(card)
        }
        rtCore.finalize(app)
        runMainLooperUntil { !readerPresent }
        rtCore.close(app)
    }

    /** The host's main thread: the library posts its work and its observer calls there. */
    private fun runMainLooperUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun parseApdu(text: String): ByteArray? =
        if (text.length < 8 || text.length % 2 != 0 || text.any { Character.digit(it, 16) < 0 }) null
        else ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
