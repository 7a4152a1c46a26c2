/*
 * Tests a USB CCID token as a PC/SC reader under RtCore, both over the socket and through the
 * reader list. It covers APDU and TPDU level tokens, an interrupt-driven token whose reader
 * follows card removal and insertion, finalize and initialize cycles, and refused permission. Each
 * test attaches its own token, and tearDown closes the core. Connections the token still holds
 * show whether everything was closed.
 */
package ru.ralvitor.rtcore.usb

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.ralvitor.rtcore.handle.Handle
import ru.ralvitor.rtcore.network.PcscTestClient
import ru.ralvitor.rttransport.InitParameters
import ru.ralvitor.rttransport.RtCore
import ru.ralvitor.rttransport.TokenInterface
import ru.ralvitor.stubs.ShadowCcidConnection
import ru.ralvitor.stubs.ShadowUsbPermission
import ru.ralvitor.stubs.TokenCard
import ru.ralvitor.stubs.UsbCcidToken
import ru.ralvitor.stubs.UsbCcidToken.Level
import ru.ralvitor.rttransport.awaitMain
import ru.ralvitor.rttransport.recordReaderEvents

private const val NAME = "Aktiv Ralvitor ECP 1"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCcidConnection::class, ShadowUsbPermission::class])
class UsbCcidReaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val core get() = RtCore.getInstance()
    /**
     * Re-read on every access, so polled conditions see the current list.
     */
    private val names get() = core.allPcscReaderManager.getReadersNames()

    @After
    fun tearDown() = core.close(app)

    /** Over the socket: connects, checks the ATR and an echo of a short and a long APDU, disconnects. */
    private fun exchange() = PcscTestClient(core.maintenance.makeNewConnectedSocketFd()!!).use { client ->
        val card = client.connect(NAME).card
        assertArrayEquals(TokenCard.ATR, client.status(card).atr.toByteArray())
        // 5 + 255 bytes: two I-blocks (IFSC 254) at TPDU level, answered in two (IFSD 254)
        for (data in listOf(byteArrayOf(1, 2, 3), ByteArray(255) { it.toByte() })) {
            // CLA 0, INS 1, P1 2, P2 3, then Lc; the 255-byte data makes a 260-byte APDU.
            val apdu = byteArrayOf(0, 1, 2, 3, data.size.toByte()) + data
            assertArrayEquals(data + byteArrayOf(0x90.toByte(), 0), client.transmit(card, apdu).recvBuffer.toByteArray())
        }
        assertEquals(0, client.disconnect(card).result)
    }

    /** Threads in UsbDeviceManagerImpl's permission loop. */
    private fun permissionLoops() = Thread.getAllStackTraces().filterValues { stack ->
        stack.any { it.className.startsWith(UsbDeviceManagerImpl::class.java.name) }
    }.keys

    @Test
    fun ccidTokenIsAReaderThatTransmitsUntilFinalize() {
        val heard = core.recordReaderEvents()
        // Loops left by earlier tests are noted, so only this test's loop is counted.
        val others = permissionLoops()
        val token = attachUsbToken(app, Level.APDU)
        assertEquals(listOf(NAME), names)
        exchange()
        // The handle is left open on purpose; finalize must still end the connection, as the empty
        // set below shows.
        core.allPcscReaderManager.open(NAME, Handle.ShareMode.SHARED, 3)
        // The permission loop waits for the next device, and finalize ends it.
        awaitMain { (permissionLoops() - others).size == 1 }
        core.finalize(app)
        // Both the remove event and the end of the permission loop happen asynchronously after
        // finalize, so both are polled.
        awaitMain { heard.size == 2 && (permissionLoops() - others).isEmpty() }
        assertEquals(listOf("+$NAME", "-$NAME"), heard)
        assertEquals(emptySet<Any>(), token.connections)
    }

    @Test
    fun interruptReaderFollowsTheCardAndGoesWithTheDevice() {
        val token = attachUsbToken(app, Level.TPDU, interrupt = true)
        assertEquals(listOf(NAME), names)
        exchange()
        // With interrupts on, the reader disappears when the card is removed and comes back when
        // it is inserted.
        token.setCardPresent(false)
        awaitMain { names.isEmpty() }
        token.setCardPresent(true)
        awaitMain { names == listOf(NAME) }
        exchange()
        detachUsbToken(app, token)
        // Detaching removes the reader without any polling.
        assertEquals(emptyList<String>(), names)
        assertEquals(emptySet<Any>(), token.connections)
    }

    @Test
    fun finalizeStopsTheInterruptReaderAndInitializeBringsOneBack() {
        val token = attachUsbToken(app, Level.TPDU, interrupt = true)
        core.finalize(app)
        awaitMain { names.isEmpty() }
        assertEquals(emptySet<Any>(), token.connections)
        // A card pulled out and put back while finalized brings no reader back
        token.setCardPresent(false)
        token.setCardPresent(true)
        // Gives any late card event time to arrive, then runs the main thread once, so a wrongly
        // re-added reader would show in the list.
        Thread.sleep(1500)
        awaitMain { true }
        assertEquals(emptyList<String>(), names)
        core.initialize(app, InitParameters(TokenInterface.USB))
        awaitMain { names == listOf(NAME) }
        exchange()
        // After initialize the token holds exactly one connection again, which close then ends.
        assertEquals(1, token.connections.size)
        core.close(app)
        assertEquals(emptySet<Any>(), token.connections)
    }

    @Test
    fun deniedPermissionGivesNoReader() {
        // With permission refused, the token never becomes a reader.
        attachUsbToken(app, Level.APDU, granted = false)
        assertEquals(emptyList<String>(), names)
    }
}
